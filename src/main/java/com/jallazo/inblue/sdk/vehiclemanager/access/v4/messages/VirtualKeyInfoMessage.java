/*
 * Builds a 37-byte message: a type byte, a 16-byte key at offset 1 and up to 20 bytes of a second
 * key at offset 17. The builder allocates a zeroed array, withKey and withSecondKey write into it,
 * and build stamps the type byte last, just before the message copies the array.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access.v4.messages;

public class VirtualKeyInfoMessage extends AccessMessage {

    private static int messageSize = 1 + 16 + 20;
    private static final int KEY_OFFSET = 1;
    private static final int KEY_LENGTH = 16;
    private static final int SECOND_KEY_OFFSET = KEY_OFFSET + KEY_LENGTH;
    private static final int SECOND_KEY_MAX_LENGTH = 20;

    public VirtualKeyInfoMessage( final AccessMessageBuilder builder ) {
        super( builder );
    }

    public static class VirtualKeyInfoMessageBuilder extends AccessMessageBuilder {

        public VirtualKeyInfoMessageBuilder() {
            payload = new byte[ messageSize ];
        }
        public VirtualKeyInfoMessageBuilder withKey( final byte[] key ) {
            // Always copies 16 bytes, so a key shorter than 16 bytes throws
            // IndexOutOfBoundsException and a longer one is cut at 16.
            System.arraycopy( key, 0, payload, KEY_OFFSET, KEY_LENGTH );
            return this;
        }


        public VirtualKeyInfoMessageBuilder withSecondKey( final byte[] key ) {
            // Clamps to 20 bytes so the copy ends at index 36, the last slot; a 12-byte key leaves
            // bytes 29 to 36 zero.
            final int payloadLength = key.length <= SECOND_KEY_MAX_LENGTH ? key.length : SECOND_KEY_MAX_LENGTH;
            System.arraycopy( key, 0, payload, SECOND_KEY_OFFSET, payloadLength );
            return this;
        }

        @Override
        public VirtualKeyInfoMessage build() {
            payload[ 0 ] = PayloadType.VIRTUAL_KEY_INFORMATION_13.getCode();
            return new VirtualKeyInfoMessage( this );
        }
    }
}
