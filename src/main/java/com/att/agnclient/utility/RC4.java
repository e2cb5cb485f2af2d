package com.att.agnclient.utility;

/**
 * RC4 produces a keystream that is XORed with the data, so encrypting and decrypting are the same
 * operation on a context in the same state.
 */
public class RC4
{
  public class RC4InternalKey 
  {
    /**
     * Entries above 127 are stored as negative values, for example (byte)200 = -56. Every index
     * derived from them is masked with 0xFF, and -56 & 0xFF = 200.
     */
    short[] state;  /* state[] holds byte values */
    short x;      /* x is a byte index */
    short y;      /* y is a byte index */

    public RC4InternalKey ()
    {
      state = new short[256];
      x = 0;
      y = 0;
    }
  };

  /**
   * key_copy keeps the freshly keyed schedule so RC4ResetKey can restart the keystream from its
   * beginning.
   */
  public class RC4Context
  {
    /* If scheduled_key is >0 then a valid 
     * RC4 key has been set into key_schedule 
     */
    short scheduled_key;
    RC4InternalKey key_schedule;
    RC4InternalKey key_copy;
    public RC4Context ()
    {
      scheduled_key = 0;
      key_schedule = new RC4InternalKey ();
      key_copy = new RC4InternalKey ();
    }
  };

  /*****************************************************************************/

  public void
    RC4SetKey (RC4Context s, int keylen, byte [] key)
  {
    // keylen must be at least 1 and no larger than key.length. A keylen of 0 throws
    // ArithmeticException at the % keylen step.
    int i, pos;
    short temp, swap, i_tmp;
    pos = 0;

    /* Initialize the S-box */
    for ( i = 0; i < 256; i++)
    {
        s.key_schedule.state[i] = (byte)i;
    }
    s.key_schedule.x = 0;
    s.key_schedule.y = 0;
    temp=0;
    /* Scramble the S-box with the key */
    for ( i_tmp = 0; i_tmp < 256; i_tmp++)
    {
        // Java's % can return a negative value here, and the mask turns it into a 0..255 index,
        // for example -3 & 0xFF = 253.
        temp = (short)( (int)(( temp + key[pos] 
                                           + s.key_schedule.state[i_tmp] ) % 256) &0xFF);

        swap = s.key_schedule.state[i_tmp];
        s.key_schedule.state[i_tmp] = s.key_schedule.state[temp];
        s.key_schedule.state[temp] = swap;

        // pos cycles through the key, so a key shorter than 256 bytes is repeated.
        pos = (( pos + 1 ) % keylen) & 0xFF;
    }

    // The snapshot is taken before any bytes are mixed, with x and y still at 0.
    for ( i = 0; i < 256; i++ )
        s.key_copy.state[i] = s.key_schedule.state[i];

    s.key_copy.x = s.key_schedule.x;
    s.key_copy.y = s.key_schedule.y;

    /* Flag the key as scheduled */
    s.scheduled_key = 1;
  }

  /*****************************************************************************/

  public void
    RC4ResetKey (RC4Context s)
  {
    // This does nothing until RC4SetKey has run on this context.
    int i;

    /* Resets internal key states from most recent scheduled key */
    if ( s.scheduled_key>0)
    {
      for (i=0;i<256;i++)
      {
        s.key_schedule.state[i] = s.key_copy.state[i];
      }
      s.key_schedule.x = s.key_copy.x;
      s.key_schedule.y = s.key_copy.y;
    }
  }

  /*****************************************************************************/

  public void RC4Cleanup (RC4Context s)
  {
    // This zeroes both schedules but leaves scheduled_key as it is.
    int i;

    /* These resets the internal structures, and cleans up
     * to remove sensitive key-related information
     */
    for (i=0;i<256;i++)
    {
        s.key_schedule.state[i] = 0;
        s.key_copy.state[i] = 0;
    }
    s.key_schedule.x = 0;
    s.key_schedule.y = 0;
    s.key_copy.x = 0;
    s.key_copy.y = 0;
  }
  /* This function is to be used internally only*/
  private void RC4Mix (RC4Context s, int stream_size, byte[] stream)
  {
    short temp;
    // i and j carry on from the previous call, so successive calls continue one keystream. To
    // decrypt on the same context, call RC4ResetKey first.
    int i = s.key_schedule.x;
    short j = s.key_schedule.y;
    int rs = 0;
    short tmpShort = 0;

    for ( rs = 0; rs < stream_size; rs++ )
    {
        i = (int)  ((i + 1)%256);
        i = (short)(0xff&i);
        j = (short)( ( j + s.key_schedule.state[i] ) % 256 );
        j = (short)(0xff&j);
        temp = s.key_schedule.state[i];
        s.key_schedule.state[i] = s.key_schedule.state[j];
        s.key_schedule.state[j] = temp;

        tmpShort = (short)((s.key_schedule.state[i] + s.key_schedule.state[j] ) % 256);
        tmpShort = (short)(0xff & tmpShort);
        byte orig = stream[rs];
        stream[rs] = (byte)(s.key_schedule.state[tmpShort] ^
                orig);
    }
    // The indices are saved so the next call resumes where this one stopped.
    s.key_schedule.x = (short)i;
    s.key_schedule.y = j;
  }

  /*****************************************************************************/

  public byte [] RC4EncryptStream (RC4Context s,int stream_size,
                        byte [] stream)
  {
    // The input is copied so the caller's array is left unchanged. stream_size must not exceed
    // stream.length.
    byte [] encrypted_stream = new byte[stream_size];
    
    /*allocate space for temporary stream buffer - that will hold encrypted msg */
    int  rs = 0;
    
    for (rs =0; rs<stream_size; rs++)
    	encrypted_stream[rs] = stream[rs];

    RC4Mix (s, stream_size, encrypted_stream);

    return (encrypted_stream);
  }

  /*****************************************************************************/
  public byte [] RC4DecryptStream (RC4Context s,
                        int stream_size,byte [] stream)
  {
	int  rs = 0;
    byte [] decrypted_stream = new byte[stream_size];

    /*allocate space for temporary stream buffer - that will hold decrypted msg */
    for (rs =0; rs<stream_size; rs++)
    	decrypted_stream[rs] = stream[rs];

    RC4Mix(s, stream_size, decrypted_stream);

    return (decrypted_stream);
  }
};
