/*
 * Lets a user clock in or out by scanning a tag, recording the times in a remote database through
 * XML POST requests. A UID arrives either as an RFID broadcast or as an NFC intent and goes to
 * processUID, which starts a chain of requests: authenticate for a ticket, look up the bartender
 * matching the UID, then fetch that bartender's latest time card to decide which button to enable.
 * Pressing a button then adds a new time card or edits the open one, reusing the ticket, bartender
 * id, time card id and update id that the chain stored in fields. The processing flag stops a
 * second scan from starting a new chain until the current one finishes or its error dialog is
 * dismissed.
 */
package com.garbevia.timetracker.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garbevia.timetracker.R;
import com.garbevia.timetracker.models.AuthenticationResponse;
import com.garbevia.timetracker.models.BartenderResponse;
import com.garbevia.timetracker.models.GenericResponse;
import com.garbevia.timetracker.models.TimeCardResponse;
import com.garbevia.timetracker.parsers.QDBAddRecordXMLParser;
import com.garbevia.timetracker.parsers.QDBAuthXMLParser;
import com.garbevia.timetracker.parsers.QDBGetBartenderXMLParser;
import com.garbevia.timetracker.parsers.QDBGetTimeCardXMLParser;
import com.garbevia.timetracker.utils.DialogHelper;
import com.garbevia.timetracker.webservices.VolleyManager;
import com.garbevia.tools.devices.DeviceNFCReader;
import com.garbevia.tools.devices.FCSDeviceManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends Activity implements View.OnClickListener {
    private static final String PASSWORD = "YOUR_PASSWORD";
    private static final String USERNAME = "user@company.example";
    private final String QUICKBASE_URL = System.getProperty("quickbase.url",
            "https://company.quickbase.example");
    private final String AUTHENTICATION_URL = QUICKBASE_URL + "/db/main";
    private final String BARTENDER_TABLE_URL = QUICKBASE_URL + "/db/bnsn3hw3b";
    private final String TIME_CARD_TABLE_URL = QUICKBASE_URL + "/db/bnsn3hw3j";
    private static final String ACTION_AUTHENTICATE = "API_Authenticate";
    private static final String ACTION_QUERY = "API_DoQuery";
    private static final String ACTION_ADD_RECORD = "API_AddRecord";
    private static final String APP_TOKEN = "YOUR_APP_TOKEN";
    private static final String ACTION_EDIT_RECORD = "API_EditRecord";
    /**
     * Chooses whether reverseHex reorders the scanned UID before it is shown and used in queries;
     * when false the UID is passed through unchanged.
     */
    private static boolean REVERSE_HEX = true;
    private static final String TAG = MainActivity.class.getName();
    /**
     * Set by a successful authentication in getNewTicket and sent with every later request, so add
     * and edit work only after a scan has finished the chain.
     */
    private String ticket;
    private String uid;
    private TextView uidView;
    private Button btnClockIn;
    private Button btnClockOut;
    private String bartenderId;
    /**
     * Record id of the open time card, filled by getLatestRecord only when the latest card has no
     * out time, and read by buildEditRecordXML.
     */
    private String timeCardId;
    /**
     * Update id returned with the open time card, sent back unchanged in the edit request together
     * with timeCardId.
     */
    private String updateId;
    /**
     * Created by getNewTicket, addTimeCard or editTimeCard and dismissed by whichever callback
     * ends that step, so getBartenderId and getLatestRecord reuse the dialog already on screen.
     */
    private ProgressDialog progressDialog;
    /**
     * True from the moment a scan is accepted until the chain finishes or an error dialog is
     * dismissed; while it is true, processUID ignores any new tag.
     */
    private boolean processing;
    private NfcAdapter mNfcAdapter;

    /**
     * Receives UIDs from the external RFID reader; it is registered only between onResume and
     * onPause.
     */
    private BroadcastReceiver rfidReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            processUID(intent.getStringExtra(FCSDeviceManager.EXTRA_TAG_UID));
        }
    };

    /**
     * Shared by most error dialogs: after the user dismisses one, it clears the UID and both
     * buttons and drops the processing flag so a new scan can start from the beginning.
     */
    private DialogInterface.OnClickListener errorDismissListener = new DialogInterface
            .OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            btnClockIn.setEnabled(false);
            btnClockOut.setEnabled(false);
            uidView.setText("");
            uid = null;
            processing = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        uidView = findViewById(R.id.uid);
        btnClockIn = findViewById(R.id.btn_clock_in);
        btnClockIn.setOnClickListener(this);
        btnClockOut = findViewById(R.id.btn_clock_out);
        btnClockOut.setOnClickListener(this);
        // Null on devices without NFC, so every later use is guarded and only the RFID path is
        // available there.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes and opens the RFID reader each time the activity comes to the front, since
        // onPause does not keep the receiver registered.
        FCSDeviceManager.refresh(false);
        FCSDeviceManager.openRfidReader();
        // Foreground dispatch sends NFC tag intents to this activity, where they arrive through
        // onNewIntent.
        if (mNfcAdapter != null)
            DeviceNFCReader.setupForegroundDispatch(this, mNfcAdapter);
        // The permission argument means only senders holding that permission can deliver tag
        // broadcasts to this receiver.
        registerReceiver(rfidReceiver, new IntentFilter(FCSDeviceManager.BROADCAST_TAG_READ),
                "com.garbevia.timetracker.permission.TAG_READ", null);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Undoes the registration made in onResume; the two calls must stay paired, because
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(rfidReceiver);
        if (mNfcAdapter != null)
            DeviceNFCReader.stopForegroundDispatch(this, mNfcAdapter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // NFC tags from foreground dispatch arrive here and take the same path as RFID broadcasts.
        processUID(DeviceNFCReader.handleIntent(intent));
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons register this listener, so any click that is not clock in is
        // treated as clock out.
        if (v.getId() == R.id.btn_clock_in)
            addTimeCard();
        else
            editTimeCard();
    }

    /**
     * Entry point for both tag sources; it accepts a UID only when no other scan is being
     * processed.
     */
    private void processUID(String uid) {
        if (!processing) {
            processing = true;
            // An empty UID counts as a bad read: the screen is cleared and a dialog is shown, and
            // processing stays true until that dialog is dismissed.
            if (!uid.isEmpty()) {
                // The stored UID is the reversed form, so the label and all query and record XML
                // use that form and not the raw read.
                this.uid = reverseHex(uid);
                getNewTicket();
            } else {
                uidView.setText("");
                btnClockIn.setEnabled(false);
                btnClockOut.setEnabled(false);
                DialogHelper.showOKAlert(MainActivity.this, R.string.dlg_msg_bad_tag_read, R
                        .string.dlg_title_bad_tag_read, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        processing = false;
                    }
                });
            }
        }
    }

    /**
     * First step of the chain: authenticates with the fixed credentials and, on error code "0",
     * stores the ticket and moves on to getBartenderId.
     */
    private void getNewTicket() {
        progressDialog = DialogHelper.showProgressDialog(this, getString(R
                .string.dlp_progress_retrieving_info, uid));
        VolleyManager.executePostRequest(AUTHENTICATION_URL, ACTION_AUTHENTICATE,
                buildAuthenticationXML(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        QDBAuthXMLParser parser = new QDBAuthXMLParser();
                        try {
                            AuthenticationResponse authResponse = parser.parse(response);
                            // A reply that parses but carries a non-zero error code shows the
                            // server's error text; a reply that fails to parse shows the exception
                            // text instead.
                            if ("0".equals(authResponse.errorCode)) {
                                ticket = authResponse.ticket;
                                getBartenderId();
                            } else {
                                progressDialog.dismiss();
                                DialogHelper.showOKAlert(MainActivity.this, getString(R
                                                .string.dlg_msg_qdb_error, authResponse
                                                .errorText), R.string.dialog_error_title,
                                        errorDismissListener);
                            }
                        } catch (XmlPullParserException | IOException e) {
                            progressDialog.dismiss();
                            DialogHelper.showOKAlert(MainActivity.this, e.toString(), R.string
                                    .dialog_error_title, errorDismissListener);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        DialogHelper.showVolleyError(MainActivity.this, error,
                                errorDismissListener);
                        Log.e(TAG, error.toString());
                    }
                }
        );
    }

    /**
     * Second step: finds the bartender whose record matches the UID, stores the id and moves on to
     * getLatestRecord.
     */
    private void getBartenderId() {
        VolleyManager.executePostRequest(BARTENDER_TABLE_URL, ACTION_QUERY,
                buildGetBartenderQueryXML(ticket, uid), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        QDBGetBartenderXMLParser parser = new QDBGetBartenderXMLParser();
                        try {
                            BartenderResponse bartenderResponse = parser.parse(response);
                            // No bartender, or a bartender without an id, means the UID is not
                            // registered; dismissing that dialog runs finishProcessingUid, which
                            // resets the screen like errorDismissListener does.
                            if (bartenderResponse.bartender != null && bartenderResponse.bartender
                                    .id != null) {
                                bartenderId = bartenderResponse.bartender.id;
                                getLatestRecord();
                            } else {
                                progressDialog.dismiss();
                                DialogHelper.showOKAlert(MainActivity.this, R.string
                                                .dlg_msg_uid_not_registered, R.string
                                                .dialog_error_title,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finishProcessingUid();
                                            }
                                        });
                            }
                        } catch (IOException | XmlPullParserException e) {
                            progressDialog.dismiss();
                            DialogHelper.showOKAlert(MainActivity.this, e.toString(), R.string
                                    .dialog_error_title, errorDismissListener);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        DialogHelper.showVolleyError(MainActivity.this, error, errorDismissListener);
                        Log.e(TAG, error.toString());
                    }
                }
        );
    }

    /**
     * Last step of the chain: fetches the latest time card for this bartender and UID and enables
     * the one button that fits its state.
     */
    private void getLatestRecord() {
        VolleyManager.executePostRequest(TIME_CARD_TABLE_URL, ACTION_QUERY,
                buildGetTimeCardQueryXML(ticket, bartenderId, uid), new Response.Listener<String>
                        () {
                    @Override
                    public void onResponse(String response) {
                        QDBGetTimeCardXMLParser parser = new QDBGetTimeCardXMLParser();
                        try {
                            TimeCardResponse timeCardResponse = parser.parse(response);
                            uidView.setText(uid);
                            // With no time card, or with a latest card that already has an out
                            // time, only clock in is enabled, because there is no open shift to
                            // close.
                            if (timeCardResponse.timeCard == null) {
                                btnClockIn.setEnabled(true);
                                btnClockOut.setEnabled(false);
                            } else if (timeCardResponse.timeCard.outTime != null && !timeCardResponse
                                    .timeCard.outTime.isEmpty()) {
                                btnClockIn.setEnabled(true);
                                btnClockOut.setEnabled(false);
                            } else {
                                timeCardId = timeCardResponse.timeCard.id;
                                updateId = timeCardResponse.timeCard.updateId;
                                btnClockIn.setEnabled(false);
                                btnClockOut.setEnabled(true);
                            }
                            // Only this success path ends processing without a dialog; the scanned
                            // UID stays on screen so the user can press the enabled button.
                            processing = false;
                            progressDialog.dismiss();
                        } catch (IOException | XmlPullParserException e) {
                            progressDialog.dismiss();
                            DialogHelper.showOKAlert(MainActivity.this, e.toString(), R.string
                                    .dialog_error_title, errorDismissListener);
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        DialogHelper.showVolleyError(MainActivity.this, error, errorDismissListener);
                        Log.e(TAG, error.toString());
                    }
                }
        );
    }

    /**
     * Creates a new time card with the current time, using the ticket and bartender id from the
     * last completed scan.
     */
    private void addTimeCard() {
        progressDialog = DialogHelper.showProgressDialog(this, getString(R.string
                .dlg_progress_processing_uid, uid));
        VolleyManager.executePostRequest(TIME_CARD_TABLE_URL, ACTION_ADD_RECORD,
                buildAddRecordXML(ticket, bartenderId, uid), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        QDBAddRecordXMLParser parser = new QDBAddRecordXMLParser();
                        try {
                            GenericResponse genericResponse = parser.parse(response);
                            progressDialog.dismiss();
                            if ("0".equals(genericResponse.errorCode)) {
                                DialogHelper.showOKAlert(MainActivity.this, R.string.dlg_msg_success,
                                        R.string.dlg_title_success);
                                // Success clears the UID and disables both buttons, so the next
                                // action needs a fresh scan and a fresh ticket.
                                uidView.setText("");
                                btnClockIn.setEnabled(false);
                                btnClockOut.setEnabled(false);
                            } else {
                                DialogHelper.showOKAlert(MainActivity.this, getString(R.string
                                                .dlg_msg_qdb_error, genericResponse.errorText),
                                        R.string.dialog_error_title, errorDismissListener);
                            }
                        } catch (XmlPullParserException | IOException e) {
                            progressDialog.dismiss();
                            DialogHelper.showOKAlert(MainActivity.this, e.toString(), R.string
                                    .dialog_error_title, errorDismissListener);
                        }
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        DialogHelper.showVolleyError(MainActivity.this, error, errorDismissListener);
                        Log.e(TAG, error.toString());
                    }
                }
        );
    }

    /**
     * Closes the open time card found by getLatestRecord by writing the current time into it;
     * buildEditRecordXML reads timeCardId and updateId from the fields.
     */
    private void editTimeCard() {
        progressDialog = DialogHelper.showProgressDialog(this, getString(R.string
                .dlg_progress_processing_uid, uid));
        VolleyManager.executePostRequest(TIME_CARD_TABLE_URL, ACTION_EDIT_RECORD,
                buildEditRecordXML(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The add-record parser is reused, since only the generic error code and
                        // text of the reply are read.
                        QDBAddRecordXMLParser parser = new QDBAddRecordXMLParser();
                        try {
                            GenericResponse genericResponse = parser.parse(response);
                            progressDialog.dismiss();
                            if ("0".equals(genericResponse.errorCode)) {
                                DialogHelper.showOKAlert(MainActivity.this, R.string.dlg_msg_success,
                                        R.string.dlg_title_success);
                                uidView.setText("");
                                btnClockIn.setEnabled(false);
                                btnClockOut.setEnabled(false);
                            } else {
                                DialogHelper.showOKAlert(MainActivity.this, getString(R
                                                .string.dlg_msg_qdb_error, genericResponse
                                                .errorText),
                                        R.string.dialog_error_title, errorDismissListener);
                            }
                        } catch (XmlPullParserException | IOException e) {
                            progressDialog.dismiss();
                            DialogHelper.showOKAlert(MainActivity.this, e.toString(), R.string
                                    .dialog_error_title, errorDismissListener);
                        }
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        DialogHelper.showVolleyError(MainActivity.this, error, errorDismissListener);
                        Log.e(TAG, error.toString());
                    }
                }
        );
    }

    /**
     * Credentials are escaped with htmlEncode so characters such as & or < cannot break the XML
     * body.
     */
    private String buildAuthenticationXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<qdbapi>").append("<username>").append(TextUtils.htmlEncode(USERNAME))
                .append("</username>").append("<password>").append(TextUtils.htmlEncode(PASSWORD))
                .append("</password>").append("<hours>1</hours>").append("</qdbapi>");
        return sb.toString();
    }

    /**
     * Matches the UID against either of two fields. For example, UID C3B2A104 gives the query
     * {36.EX.'C3B2A104'}OR{39.EX.'C3B2A104'}. The ticket and app token are appended without
     * escaping.
     */
    private String buildGetBartenderQueryXML(String ticket, String uid) {
        StringBuilder sb = new StringBuilder();
        sb.append("<qdbapi>").append("<udata>mydata</udata>").append("<ticket>").append(ticket)
                .append("</ticket>").append("<apptoken>").append(APP_TOKEN).append("</apptoken>")
                .append("<query>{36.EX.'").append(TextUtils.htmlEncode(uid)).append("'}")
                .append("OR{39.EX.'").append(TextUtils.htmlEncode(uid)).append("'}")
                .append("</query>").append("</qdbapi>");
        return sb.toString();
    }


    /**
     * Requires both the bartender id and the UID to match. The column list, sort list and options
     * decide which single time card comes back, and the handler reads only the one time card the
     * parser returns.
     */
    private String buildGetTimeCardQueryXML(String ticket, String bartenderId, String uid) {
        StringBuilder sb = new StringBuilder();
        sb.append("<qdbapi>").append("<udata>mydata</udata>").append("<ticket>").append(ticket)
                .append("</ticket>").append("<apptoken>").append(APP_TOKEN).append("</apptoken>")
                .append("<query>{37.EX.'").append(bartenderId).append("'}AND{40.EX.'")
                .append(TextUtils.htmlEncode(uid)).append("'}</query>")
                .append("<clist>3.8.9</clist>").append("<slist>3</slist>")
                .append("<options>num-1.sortorder-D</options>").append("</qdbapi>");
        return sb.toString();
    }

    private String buildAddRecordXML(String ticket, String bartenderId, String uid) {
        StringBuilder sb = new StringBuilder();
        // Calendar.getInstance uses the device's default time zone, so the recorded time is the
        // device's local clock.
        Calendar today = Calendar.getInstance();
        // The pattern gives two-digit month, day and year, then 12-hour time with an AM/PM marker;
        // Locale.US keeps that marker in English whatever the device language is.
        SimpleDateFormat outSDF = new SimpleDateFormat("MM-dd-yy hh:mm a", Locale.US);
        String timeNow = outSDF.format(today.getTime());
        sb.append("<qdbapi>").append("<udata>mydata</udata>").append("<ticket>").append(ticket)
                .append("</ticket>").append("<apptoken>").append(APP_TOKEN).append("</apptoken>")
                .append("<field fid=\"37\">").append(bartenderId).append("</field>")
                .append("<field fid=\"40\">").append(TextUtils.htmlEncode(uid)).append("</field>") // UID
                .append("<field fid=\"8\">").append(timeNow).append("</field>").append("</qdbapi>");
        return sb.toString();
    }

    /**
     * Takes no parameters and reads the ticket, timeCardId and updateId fields, so it gives a
     * valid request only after getLatestRecord has found an open card.
     */
    private String buildEditRecordXML() {
        StringBuilder sb = new StringBuilder();
        Calendar today = Calendar.getInstance();
        SimpleDateFormat outSDF = new SimpleDateFormat("MM-dd-yy hh:mm a", Locale.US);
        String timeNow = outSDF.format(today.getTime());
        sb.append("<qdbapi>").append("<udata>mydata</udata>").append("<ticket>").append(ticket)
                .append("</ticket>").append("<apptoken>").append(APP_TOKEN).append("</apptoken>")
                .append("<rid>").append(timeCardId).append("</rid>").append("<update_id>")
                .append(updateId).append("</update_id>").append("<field fid=\"9\">")
                .append(timeNow).append("</field>").append("</qdbapi>");
        return sb.toString();
    }

    /**
     * Same reset as errorDismissListener, used when an unregistered UID ends the chain.
     */
    private void finishProcessingUid() {
        processing = false;
        uidView.setText("");
        btnClockIn.setEnabled(false);
        btnClockOut.setEnabled(false);
    }

    /**
     * Reverses the order of two-character pairs, so a UID read as 04A1B2C3 becomes C3B2A104. The
     * pairs are taken from the end of the string toward the start.
     */
    private String reverseHex(String uid) {
        if (REVERSE_HEX) {
            final StringBuilder sb = new StringBuilder();
            int i = uid.length();
            // Expects an even length: with an odd length, i eventually reaches 1, the call becomes
            // substring(-1, 1), and it throws StringIndexOutOfBoundsException.
            while (i > 0) {
                sb.append(uid.substring(i - 2, i));
                i -= 2;
            }
            return sb.toString();
        }
        return uid;
    }
}
