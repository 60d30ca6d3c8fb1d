package com.jallazo.inblue.sdk.vehiclemanager.access.v4.appmessages;

/**
 * This class represents an In Sync AppMessage.<br>
 * It is built with a byte array and represent some information contained in it.<br>
 * Values that are not present in the payload are returned as -1 (or false for flags).
 */
public class InSyncMessage extends AppMessage{

    /**
     * Returned when a field lies beyond the payload. For the level getters, a stored byte of 0xFF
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

    public byte getStatus(){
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

	/* Flag 0 */

    /**
     * @return true if Flag0 is granted
     */
    public boolean isFlag0Set(){
        if (FLAGS_INDEX >= this.payload.length){
            return false;
        }
        return ((this.payload[FLAGS_INDEX] & 0x01) != 0);
    }

	/* Level 6 */

    /**
     * @return level 6
     */
    public float getLevel6(){
        float res = INVALID_VALUE;
        // 0xFF marks "no value". Otherwise level = 0.2 * raw + 0.6; for example raw 10 gives 2.6
        // and raw 254 gives 51.4.
        if ((BYTE6_INDEX < this.payload.length) && this.payload[BYTE6_INDEX]!=INVALID_VALUE) {
            res=(float)(SCALE_FACTOR*InSyncMessage.toUnsigned(this.payload[BYTE6_INDEX])+OFFSET_FACTOR);
        }
        return res;
    }

	/* Flag 2 */

    /**
     * @return true if Flag2 is granted
     */
    public boolean isFlag2Set(){
        if (FLAGS_INDEX >= this.payload.length){
            return false;
        }
        return ((this.payload[FLAGS_INDEX] & 0x04) != 0);
    }

	/* Level 5 */

    /**
     * @return level 5
     */
    public float getLevel5(){
        float res = INVALID_VALUE;
        if ((BYTE5_INDEX < this.payload.length) && this.payload[BYTE5_INDEX]!=INVALID_VALUE) {
            res=(float)(SCALE_FACTOR*InSyncMessage.toUnsigned(this.payload[BYTE5_INDEX])+OFFSET_FACTOR);
        }
        return res;
    }

	/* Count */

    /**
     * @return count
     */
    public float getCount() {
        if (BYTE2_INDEX >= this.payload.length){
            return INVALID_VALUE;
        }
        // The mask turns the byte into 0 to 255 before it is widened to float.
        return this.payload[BYTE2_INDEX] & 0xff;
    }

	/* Flag 4 */

    /**
     * @return true if Flag4 is granted
     */
    public boolean isFlag4Set(){
        if (FLAGS_INDEX >= this.payload.length){
            return false;
        }
        return ((this.payload[FLAGS_INDEX] & 0x10) != 0);
    }

	/* Flag 1.6 */

    /**
     * @return true if Flag1.6 is granted
     */
    public boolean isFlag1Point6Set(){
        if (FLAGS_BYTE1_INDEX >= this.payload.length){
            return false;
        }
        return ((this.payload[FLAGS_BYTE1_INDEX] & 0x40) != 0);
    }

	/* Flag 1.5 */

    /**
     * @return true if Flag1.5 is granted
     */
    public boolean isFlag1Point5Set(){
        if (FLAGS_BYTE1_INDEX >= this.payload.length){
            return false;
        }
        return ((this.payload[FLAGS_BYTE1_INDEX] & 0x20) != 0);
    }

	/* Counter */

    public int getCounter(){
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

	/* Flag 1 */

    /**
     * @return true if Flag1 is granted
     */
    public boolean isFlag1Set(){
        if (FLAGS_INDEX >= this.payload.length){
            return false;
        }
        return ((this.payload[FLAGS_INDEX] & 0x02) != 0);
    }

	/* Level 8 */

    /**
     * @return level 8
     */
    public float getLevel8(){
        float res = INVALID_VALUE;
        if ((LEVEL8_INDEX < this.payload.length) && this.payload[LEVEL8_INDEX]!=INVALID_VALUE) {
            res=(float)(SCALE_FACTOR*InSyncMessage.toUnsigned(this.payload[LEVEL8_INDEX])+OFFSET_FACTOR);
        }
        return res;
    }

	/* Flag 3 */

    /**
     * @return true if Flag3 is granted
     */
    public boolean isFlag3Set(){
        if (FLAGS_INDEX >= this.payload.length){
            return false;
        }
        return ((this.payload[FLAGS_INDEX] & 0x08) != 0);
    }

	/* Level 7 */

    /**
     * @return level 7
     */
    public float getLevel7(){
        float res = INVALID_VALUE;
        if ((BYTE7_INDEX < this.payload.length) && this.payload[BYTE7_INDEX]!=INVALID_VALUE) {
            res=(float)(SCALE_FACTOR*InSyncMessage.toUnsigned(this.payload[BYTE7_INDEX])+OFFSET_FACTOR);
        }
        return res;
    }

	/* Flag 6 */

    /**
     * @return true if Flag6 is granted
     */
    public boolean isFlag6Set(){
        if (FLAGS_INDEX >= this.payload.length){
            return false;
        }
        return ((this.payload[FLAGS_INDEX] & 0x40) != 0);
    }

	/* Elapsed Count */

    /**
     * @return the value of the time elapsed
     */
    public long getElapsedCount() {
        // Needs bytes 11 to 13. The result is a big-endian 24-bit value from 0 to 16777215.
        if (BYTE11_INDEX+2 >= this.payload.length){
            return INVALID_VALUE;
        }
        int i = (this.payload[BYTE11_INDEX] << 16) & 0xff0000;
        i = i | ((this.payload[BYTE11_INDEX+1]<< 8)& 0xff00);
        return i | (this.payload[BYTE11_INDEX+2]& 0xff);
    }

	/* Flag 5 */

    /**
     * @return true if Flag5 is granted
     */
    public boolean isFlag5Set(){
        if (FLAGS_INDEX >= this.payload.length){
            return false;
        }
        return ((this.payload[FLAGS_INDEX] & 0x20) != 0);
    }

	/* Flag 1.4 */

    /**
     * @return true if Flag1.4 is granted
     */
    public boolean isFlag1Point4Set(){
        if (FLAGS_BYTE1_INDEX >= this.payload.length){
            return false;
        }
        // The cast to byte does not change the result, because the masked value is 0 or 0x10.
        return ((byte)(this.payload[FLAGS_BYTE1_INDEX] & 0x10) != 0);
    }

}
