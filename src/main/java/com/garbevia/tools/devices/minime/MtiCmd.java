package com.garbevia.tools.devices.minime;

/**
 * A UHF reader command. Framing, one report of UsbCommunication.REPORT_SIZE bytes each way:
 * the command is 'C', the command code, the parameter count, then the parameters; the answer is
 * 'R', the same command code, the status (0 is success), the data count, then the data.
 */
public abstract class MtiCmd {
    private static final byte COMMAND = 'C';
    private static final byte ANSWER = 'R';

    private final UsbCommunication mUsbCommunication;
    private final byte mCmdCode;
    protected byte[] mData = new byte[0];

    protected MtiCmd(UsbCommunication usbCommunication, byte cmdCode) {
        mUsbCommunication = usbCommunication;
        mCmdCode = cmdCode;
    }

    /**
     * Sends the command with these parameters; on a successful answer keeps its data.
     */
    protected boolean exeCmd(byte... params) {
        byte[] report = new byte[UsbCommunication.REPORT_SIZE];
        report[0] = COMMAND;
        report[1] = mCmdCode;
        report[2] = (byte) params.length;
        System.arraycopy(params, 0, report, 3, params.length);
        byte[] answer = mUsbCommunication.transfer(report);
        if (answer == null || answer[0] != ANSWER || answer[1] != mCmdCode || answer[2] != 0) {
            return false;
        }
        mData = new byte[answer[3]];
        System.arraycopy(answer, 4, mData, 0, mData.length);
        return true;
    }
}
