/*
 * Sets the UHF reader's antenna power by sending command 0x11 with the power level as its only
 * parameter; setCmd returns whether a successful answer came back.
 */
package com.garbevia.tools.devices.minime;

/**
 * Antenna port commands.
 */
public class CMD_AntPortOp {

    public static class RFID_AntennaPortSetPowerLevel extends MtiCmd {
        public static final byte CMD_CODE = 0x11;

        public RFID_AntennaPortSetPowerLevel(UsbCommunication usbCommunication) {
            super(usbCommunication, CMD_CODE);
        }

        public boolean setCmd(byte powerLevel) {
            return exeCmd(powerLevel);
        }
    }
}
