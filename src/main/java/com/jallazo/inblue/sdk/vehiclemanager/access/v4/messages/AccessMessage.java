/*
 * Wraps a raw access message as a byte array whose first byte holds the message type, which the
 * PayloadType codes identify. Each constructor copies the incoming bytes into the payload, so a
 * message built from a builder does not share the builder's array. Subclass builders fill the
 * array, and their build method passes the builder to the protected constructor, which copies it.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access.v4.messages;

public class AccessMessage {
    private static final int DEFAULT_TYPE = 0x00;
    protected byte[] payload;

    protected AccessMessage( AccessMessageBuilder builder ) {
        this( builder.payload );
    }

    public AccessMessage( final byte[] buffer ) {
        // copy the payload
        payload = new byte[ buffer.length ];
        System.arraycopy( buffer, 0, payload, 0, buffer.length );
    }

    /**
     * Rejects the buffer unless the expected size equals its length, so a subclass expecting 62
     * bytes gets an IllegalArgumentException for any other length.
     */
    public AccessMessage( final byte[] buffer , final int size) throws IllegalArgumentException {
        if ( size != buffer.length ) {
            throw new IllegalArgumentException( "message size mismatch" );
        }
        // copy the payload
        payload = new byte[ buffer.length ];
        System.arraycopy( buffer, 0, payload, 0, buffer.length );
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * Reads the first byte, so an empty payload throws ArrayIndexOutOfBoundsException.
     */
    public byte getType() {
        return payload[0];
    }

    public enum PayloadType {
        RESERVED(DEFAULT_TYPE),
        VIRTUAL_KEY_INFORMATION_13( 0x0d ),
        VIRTUAL_KEY_INFORMATION( 0x0e );

        private byte code;

        PayloadType( final int code ) {
            this.code = ( byte ) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Looks up by the stored code. Returns null when no member has the given code.
         */
        public static PayloadType fromCode( final int code ) {
            // Compares the stored signed byte with the int argument, so fromCode(0x0e) yields
            // VIRTUAL_KEY_INFORMATION and fromCode(5) matches no member.
            for ( PayloadType type : values() ) {
                if ( type.code == code ) {
                    return type;
                }
            }
            return null;
        }
    }


    public static class AccessMessageBuilder {
        protected byte[] payload;

        protected AccessMessageBuilder() {

        }

        protected AccessMessageBuilder withPayload( final byte[] payload ) {
            System.arraycopy( payload, 0, this.payload, 0, payload.length );
            return this;
        }

        public AccessMessage build() {
            return new AccessMessage( this );
        }
    }
}
