package com.garbevia.tools.devices.minime;

/**
 * ISO 18000-6C tag access commands.
 */
public class CMD_Iso18k6cTagAccess {

    public enum Action {
        StartInventory
    }

    /**
     * Runs one inventory round. The answer's data is the number of tags seen, the first tag's id
     * length, then that id.
     */
    public static class RFID_18K6CTagInventory extends MtiCmd {
        public static final byte CMD_CODE = 0x21;

        public RFID_18K6CTagInventory(UsbCommunication usbCommunication) {
            super(usbCommunication, CMD_CODE);
        }

        public boolean setCmd(Action action) {
            return exeCmd((byte) action.ordinal());
        }

        public int getTagNumber() {
            return mData.length > 0 ? mData[0] : 0;
        }

        public String getTagId() {
            StringBuilder sb = new StringBuilder();
            for (int i = 2; mData.length > 1 && i < 2 + mData[1]; i++) {
                sb.append(String.format("%02X", mData[i]));
            }
            return sb.toString();
        }
    }
}
