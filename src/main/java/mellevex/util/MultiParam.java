package mellevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Support for having multiline requests (typically used for inserting
 * images).
 * This class saves a parameter already requested (typically used for
 * files)
 * */
class MultiParam
{
	/** The block-separator */
	static final String CRLF = "\r\n";

	/**
	 * For type 1 this is the form field name and the value is a local file path; otherwise the
	 * value is sent as text.
	 */
	String m_paramName;
	String m_paramValue;
	int m_paramType;
	// 0 => normale Daten (String), 1 => File

  MultiParam(String name, String value, int type)
  {
	  m_paramName = name;
	  m_paramValue = value;
	  m_paramType = type;
  }

  /**
   * Copies the first bytes entries of src into dst from offset and returns the offset after the
   * copy; for example 3 bytes at offset 10 return 13.
   */
  public static long copyBytes(byte srcArray[], long bytes, byte dstArray[], long offset) throws java.io.IOException {
    if (srcArray == null || dstArray == null || bytes > srcArray.length)
      throw new java.io.IOException();
    // Both checks throw before writing anything, so a too-small target is never partly filled.
    if (offset+bytes > dstArray.length)
      throw new java.io.IOException();

    for (int i=0; i < bytes; i++)
      dstArray[(int)offset++] = srcArray[i];

    return offset;
  }

  /**
   * Fails with a NullPointerException, not an IOException, when srcArray is null.
   */
  public static long copyBytes(byte srcArray[], byte dstArray[], long offset) throws java.io.IOException {
    return copyBytes(srcArray, srcArray.length, dstArray, offset);
  }


  /**
   * Writes the multiline to a stream.
   * @param out the stream
   */
  void writeTo(OutputStream out) throws IOException
  {
     if (m_paramType == MultipartRequest.MP_FILE_PARAM)
     {
        // Constructs the filename from the Value
       File f = new File (m_paramValue);
       // A missing file writes no part at all, so the field silently disappears from the body.
       if (f.exists())
       {
        out.write ("Content-Disposition: form-data; name=\"".getBytes());
        out.write (m_paramName.getBytes());
        out.write ("\"; filename=\"".getBytes());
        out.write (f.getName().getBytes());
        out.write ("\"".getBytes());
        out.write (CRLF.getBytes());
        out.write (CRLF.getBytes());

        FileInputStream fin = new FileInputStream (f);
        byte buf[] = new byte[8192];
        int readbytes = 0;
        try
        {
          // The loop must end when read returns -1; a zero-byte read only repeats the loop.
          while (0 <= (readbytes = fin.read(buf)))
          {
            out.write (buf, 0, readbytes);
          }
        }
        finally
        {
          fin.close();
        }

        out.write (CRLF.getBytes());
       }
    }
    else
    {
      out.write ("Content-Disposition: form-data; name=\"".getBytes());
      out.write (m_paramName.getBytes());
      out.write ("\"".getBytes());
      out.write (CRLF.getBytes());
      out.write (CRLF.getBytes());
      out.write (m_paramValue.getBytes());
      out.write (CRLF.getBytes());
    }
  }


	/**
	 * Copies the multiline into a byte-buffer.
	 * @param buffer the target buffer
	 * @param offset the position in the buffer to start at
	 * @return the position after the copied data
	 */
  long getBytes(byte buffer[], long offset) throws IOException
	{
    // Must produce exactly getLength() bytes for the same parameter, because callers size the
    // buffer from it.
    long startPos = offset;
    File f;
     if (m_paramType == MultipartRequest.MP_FILE_PARAM)
     {
       // Constructs the filename from the Value
       f = new File (m_paramValue);
       if (f.exists())
       {
        String header = "Content-Disposition: form-data; name=\"" + m_paramName + "\";" ;
        startPos = copyBytes((header + 
                              " filename=\"" + f.getName()  + "\"" +
                              CRLF + CRLF).getBytes(), buffer, startPos);
        FileInputStream fin = new FileInputStream (f);
        byte buf[] = new byte[2048];
        int readbytes = 0;
        try
        {
          while (0 <= (readbytes = fin.read(buf)))
          {
            startPos = copyBytes(buf, readbytes, buffer, startPos);
          }
        }
        finally
        {
          fin.close();
        }
        startPos = copyBytes(CRLF.getBytes(), buffer, startPos);
       }
    }
    else
    {
      String header = "Content-Disposition: form-data; name=\"" + m_paramName + "\"" + CRLF;
      startPos = copyBytes((header + CRLF + m_paramValue + CRLF).getBytes(), buffer, startPos);
    }
    return startPos;
  }




  /**
   * Counts the bytes of the header strings in the platform charset, as getBytes writes them.
   */
  long getLength() throws IOException
	{
    long totSize = 0;
    File f;
     if (m_paramType == MultipartRequest.MP_FILE_PARAM)
     {
       // Constructs the filename from the Value
       f = new File (m_paramValue);
       if (f.exists())
       {
        // The header here is split differently from getBytes but adds up the same: header,
        // space-filename, two CRLFs, file bytes, closing CRLF.
        totSize += ("Content-Disposition: form-data; name=\"" + m_paramName + "\";").getBytes().length;
        totSize += (" filename=\"" + f.getName()  + "\"" + CRLF).getBytes().length;
        totSize += (CRLF).length();
        totSize += f.length();
        totSize += (CRLF).length();
      }
    }
    else
    {
      totSize += ("Content-Disposition: form-data; name=\"" + m_paramName + "\"" + CRLF).getBytes().length;
      totSize += (CRLF + m_paramValue + CRLF).getBytes().length;
    }
    return totSize;
  }

}; // Ende class MultiParam
