package com.jallazo.inblue.sdk.vehiclemanager.access.v4.appmessages;

/**
 * This class represents an In Sync AppMessage.<br>
 * It is built with a byte array and represent some information contained in it.<br>
 * Values that are not present in the payload are returned as -1 (or false for flags).
 */
public class InSyncMessage extends AppMessage{

    /**
     * Returned when a field lies beyond the payload. For the tire pressures, a stored byte of 0xFF
     * (-1 as a signed byte) also gives this value.
     */
    private static final int INVALID_VALUE = -1;

    private static final int BYTE1_INDEX = 1;
    private static final int BYTE2_INDEX = 2;
    private static final int BYTE3_INDEX = 3;
    private static final int BYTE4_INDEX = 4;
    private static final int BYTE5_INDEX = 5;
    private static final int BYTE6_INDEX = 6;
    private static final int BYTE7_INDEX = 7;
    private static final int BYTE8_INDEX = 8;
    private static final int BYTE9_INDEX = 9;
    private static final int BYTE11_INDEX = 11;
    private static final int BYTE14_INDEX = 14;
    private static final int BYTE18_INDEX = 18;

    private static final int FLAGS_INDEX = 4;
    private static final int STATUS_INDEX = 4;

    private static final int LEVEL8_INDEX = 8;

    /**
     * These derived indexes are one less than their BYTEn names; for example SPEED_INDEX is 3.
     */
    private static final int TYPE_INDEX = BYTE1_INDEX - 1;
    private static final int FLAGS_BYTE1_INDEX = BYTE2_INDEX - 1;
    private static final int FLAGS_BYTE2_INDEX = BYTE3_INDEX - 1;
    private static final int SPEED_INDEX = BYTE4_INDEX - 1;
    private static final int FLAGS_BYTE4_INDEX = BYTE5_INDEX - 1;
    private static final int FLAGS_BYTE5_INDEX = BYTE6_INDEX - 1;
    private static final int BYTE6_ALT_INDEX = BYTE7_INDEX - 1;

    private static final double SCALE_FACTOR = 0.2;
    private static final double OFFSET_FACTOR = 0.6;

    /**
     * Reads the byte as 0 to 255 instead of -128 to 127; for example 0xC8 gives 200.0.
     */
    private static double toUnsigned(byte x) {
        return (double)((int)x & 0xff);
    }

    /**
     * @param payload data of type InSync Message
     * @throws Exception thrown if payload is not valid
     */
    public InSyncMessage(byte[] payload) throws Exception {
        super(payload);
        if (getType() != MessageType.INSYNC.getCode()) throw new Exception("Payload type mismatch");
    }

    public byte getBatteryLevel(){
        // Each getter checks the payload length first, so a short payload gives the invalid value
        // instead of an exception.
        if (BYTE3_INDEX >= this.payload.length){
            return INVALID_VALUE;
        }
        return this.payload[BYTE3_INDEX];
    }

    public byte[] getPadding(){
        return new byte[]{(byte)INVALID_VALUE};
    }

	/* Front left door */

    /**
     * @return true if the front left door is open
     */
    public boolean isFrontLeftDoorOpen(){
        if (FLAGS_INDEX >= this.payload.length){
            return false;
        }
        return ((this.payload[FLAGS_INDEX] & 0x01) != 0);
    }

	/* Tire front left */

    /**
     * @return the front left tire pressure
     */
    public float getTireFrontLeftPressure(){
        float res = INVALID_VALUE;
        // 0xFF marks "no value". Otherwise pressure = 0.2 * raw + 0.6; for example raw 10 gives 2.6
        // and raw 254 gives 51.4.
        if ((BYTE6_INDEX < this.payload.length) && this.payload[BYTE6_INDEX]!=INVALID_VALUE) {
            res=(float)(SCALE_FACTOR*InSyncMessage.toUnsigned(this.payload[BYTE6_INDEX])+OFFSET_FACTOR);
        }
        return res;
    }

	/* Front right door */

    /**
     * @return true if the front right door is open
     */
    public boolean isFrontRightDoorOpen(){
        if (FLAGS_INDEX >= this.payload.length){
            return false;
        }
        return ((this.payload[FLAGS_INDEX] & 0x04) != 0);
    }

	/* Tire front right */

    /**
     * @return the front right tire pressure
     */
    public float getTireFrontRightPressure(){
        float res = INVALID_VALUE;
        if ((BYTE5_INDEX < this.payload.length) && this.payload[BYTE5_INDEX]!=INVALID_VALUE) {
            res=(float)(SCALE_FACTOR*InSyncMessage.toUnsigned(this.payload[BYTE5_INDEX])+OFFSET_FACTOR);
        }
        return res;
    }

	/* Fuel level */

    /**
     * @return the fuel level
     */
    public float getFuelLevel() {
        if (BYTE2_INDEX >= this.payload.length){
            return INVALID_VALUE;
        }
        // The mask turns the byte into 0 to 255 before it is widened to float.
        return this.payload[BYTE2_INDEX] & 0xff;
    }

	/* Hood */

    /**
     * @return true if the hood is open
     */
    public boolean isHoodOpen(){
        if (FLAGS_INDEX >= this.payload.length){
            return false;
        }
        return ((this.payload[FLAGS_INDEX] & 0x10) != 0);
    }

	/* Lock */

    /**
     * @return true if the vehicle is locked
     */
    public boolean isLocked(){
        if (FLAGS_BYTE1_INDEX >= this.payload.length){
            return false;
        }
        return ((this.payload[FLAGS_BYTE1_INDEX] & 0x40) != 0);
    }

	/* Service */

    /**
     * @return true if a service is required
     */
    public boolean isServiceRequired(){
        if (FLAGS_BYTE1_INDEX >= this.payload.length){
            return false;
        }
        return ((this.payload[FLAGS_BYTE1_INDEX] & 0x20) != 0);
    }

	/* Distance to the next maintenance service */

    public int getDistanceToNextMaintenanceService(){
        // Needs bytes 9 and 10, so the payload must hold at least 11 bytes.
        if (BYTE9_INDEX+1 >= this.payload.length){
            return INVALID_VALUE;
        }
        // Big-endian 16-bit value; for example bytes 0x01 0x2C give 300.
        int i = (this.payload[BYTE9_INDEX] << 8) & 0xff00;
        return i | (this.payload[BYTE9_INDEX+1]& 0xff);
    }

	/* Latitude */

    public float getLatitude(){
        // Needs bytes 14 to 17, so the payload must hold at least 18 bytes.
        if (BYTE14_INDEX+3 >= this.payload.length){
            return INVALID_VALUE;
        }
        int i1 = (this.payload[BYTE14_INDEX] & 0xff);
        int i2 = (this.payload[BYTE14_INDEX+1] & 0xff);
        int i3 = (this.payload[BYTE14_INDEX+2] & 0xff);
        int i4 = (this.payload[BYTE14_INDEX+3] & 0xff);

        // Degrees use 8 bits: the low nibble of byte 14 and the high nibble of byte 15.
        int valueDegrees = (i1 << 4) & 0x0f0;
        valueDegrees    |= (i2 >> 4)& 0x00f;

        int valueDecimalDlat;
        // The fraction is a 20-bit millionths count: the low nibble of byte 15, then bytes 16 and
        // 17. For example 0x0F4240 is 1,000,000, which adds a full degree.
        valueDecimalDlat   = ((i2 << 16) & 0x0f0000);
        valueDecimalDlat  |= ((i3 << 8) & 0x00ff00);
        valueDecimalDlat  |=  (i4 & 0x0000ff);
        float valueDecimal = (float)valueDecimalDlat/1E6f;

        float lat = (float)valueDegrees+valueDecimal;
        byte nibble2 = this.payload[BYTE14_INDEX];
        // Bit 4 of byte 14 is the sign bit. For example bytes 0x12 0x DA 0x23 0x10 give -(0x2D +
        // 0xA2310/1E6) = -(45 + 0.66336) = -45.66336.
        if (((nibble2 >> 4) & 0x1) == 1) lat*=-1;
        return lat;
    }

	/* Longitude */

    public float getLongitude(){
        // Same layout as latitude, starting at byte 18, so the payload must hold at least 22
        // bytes.
        if (BYTE18_INDEX+3 >= this.payload.length){
            return INVALID_VALUE;
        }
        int i1 = (this.payload[BYTE18_INDEX] & 0xff);
        int i2 = (this.payload[BYTE18_INDEX+1] & 0xff);
        int i3 = (this.payload[BYTE18_INDEX+2] & 0xff);
        int i4 = (this.payload[BYTE18_INDEX+3] & 0xff);

        int valueDegrees = (i1 << 4) & 0x0f0;
        valueDegrees    |= (i2 >> 4)& 0x00f;

        int valueDecimalDlat;
        valueDecimalDlat   = ((i2 << 16) & 0x0f0000);
        valueDecimalDlat  |= ((i3 << 8) & 0x00ff00);
        valueDecimalDlat  |=  (i4 & 0x0000ff);
        float valueDecimal = (float)valueDecimalDlat/1E6f;

        float lat = (float)valueDegrees+valueDecimal;
        byte nibble2 = this.payload[BYTE18_INDEX];
        if (((nibble2 >> 4) & 0x1) == 1) lat*=-1;
        return lat;
    }

	/* Rear left door */

    /**
     * @return true if the rear left door is open
     */
    public boolean isRearLeftDoorOpen(){
        if (FLAGS_INDEX >= this.payload.length){
            return false;
        }
        return ((this.payload[FLAGS_INDEX] & 0x02) != 0);
    }

	/* Tire rear left */

    /**
     * @return the rear left tire pressure
     */
    public float getTireRearLeftPressure(){
        float res = INVALID_VALUE;
        if ((LEVEL8_INDEX < this.payload.length) && this.payload[LEVEL8_INDEX]!=INVALID_VALUE) {
            res=(float)(SCALE_FACTOR*InSyncMessage.toUnsigned(this.payload[LEVEL8_INDEX])+OFFSET_FACTOR);
        }
        return res;
    }

	/* Rear right door */

    /**
     * @return true if the rear right door is open
     */
    public boolean isRearRightDoorOpen(){
        if (FLAGS_INDEX >= this.payload.length){
            return false;
        }
        return ((this.payload[FLAGS_INDEX] & 0x08) != 0);
    }

	/* Tire rear right */

    /**
     * @return the rear right tire pressure
     */
    public float getTireRearRightPressure(){
        float res = INVALID_VALUE;
        if ((BYTE7_INDEX < this.payload.length) && this.payload[BYTE7_INDEX]!=INVALID_VALUE) {
            res=(float)(SCALE_FACTOR*InSyncMessage.toUnsigned(this.payload[BYTE7_INDEX])+OFFSET_FACTOR);
        }
        return res;
    }

	/* Rear window */

    /**
     * @return true if the rear window is open
     */
    public boolean isRearWindowOpen(){
        if (FLAGS_INDEX >= this.payload.length){
            return false;
        }
        return ((this.payload[FLAGS_INDEX] & 0x40) != 0);
    }

	/* Total distance driven */

    /**
     * @return the total distance driven
     */
    public long getTotalDistanceDriven() {
        // Needs bytes 11 to 13. The result is a big-endian 24-bit value from 0 to 16777215.
        if (BYTE11_INDEX+2 >= this.payload.length){
            return INVALID_VALUE;
        }
        int i = (this.payload[BYTE11_INDEX] << 16) & 0xff0000;
        i = i | ((this.payload[BYTE11_INDEX+1]<< 8)& 0xff00);
        return i | (this.payload[BYTE11_INDEX+2]& 0xff);
    }

	/* Trunk */

    /**
     * @return true if the trunk is open
     */
    public boolean isTrunkOpen(){
        if (FLAGS_INDEX >= this.payload.length){
            return false;
        }
        return ((this.payload[FLAGS_INDEX] & 0x20) != 0);
    }

	/* Ignition */

    /**
     * @return true if the ignition is on
     */
    public boolean isIgnitionOn(){
        if (FLAGS_BYTE1_INDEX >= this.payload.length){
            return false;
        }
        return ((this.payload[FLAGS_BYTE1_INDEX] & 0x10) != 0);
    }

}
