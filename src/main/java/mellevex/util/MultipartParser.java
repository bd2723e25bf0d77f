package mellevex.util;

import mellevex.imsession.IMSession;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

// Diese Klasse soll nun die Bedingungen zwischen einem multipart-Server
// und dem ServletRequest von JavaSoft erfüllen.
public class MultipartParser
{
  /**
   * Holds "--" plus the boundary from the content type; each part starts with it, and the final
   * one is followed by "--".
   */
  String m_boundary;
	Hashtable<String, Vector<String>> m_multiParams;
  ServletInputStream m_inputStream;
  byte []m_buffer;
  File m_dirTmp;
  HttpServletRequest m_request = null;

  private static final int BUFFER_SIZE = 2048;

  // States
  private static final int PARSE_BOUNDARY = 0;
  private static final int PARSE_HEADER   = 1;
  private static final int PARSE_BODY     = 2;


  /**
   * Refills the buffer after offset; returns -1 at end of stream.
   */
  private int fillBuffer(int offset) throws IOException
  {
    return m_inputStream.read(m_buffer, offset, BUFFER_SIZE-offset);
  } // Ende fillBuffer(int offset)


  /**
   * Returns the first index at or after offset where the pattern starts, or -1 if none.
   */
  private int pos(byte []buffer, int bufferSize, int offset, byte whatToSearch[], int searchSize)
  {
    if (bufferSize-offset < searchSize) return -1;

    int result = -1;

    // The end bound is exclusive, so a match ending exactly at bufferSize is not found; the later
    // refill handles it.
    for (int i = offset; i < bufferSize-searchSize; i++)
    {
      if (buffer[i] == whatToSearch[0])
      {
        boolean found = true;
        for (int j = 1; j < searchSize; j++)
          if (buffer[i+j] != whatToSearch[j])
          {
            found = false;
            break;
          } // if (buffer[i+j] != whatToSearch[j])
       if (found) return i;
      } // if (buffer[i] ==  whatToSearch[0])
    } // for (int i = offset; i < bufferSize-searchSize; i++)
     return result;
  } // private int pos(...)



  /** Constructor
     * It waits for an input stream transferred through multipart.
     * @param is is the concerning session of the stream transferred.
     * (which will be read up until it's finished...)
     * @param tempDir directory for the temporary files of uploaded files
   */
  public MultipartParser(IMSession is, String tempDir) throws IOException
  {
    String boundaryLine = is.request.getHeader("content-type");
    m_multiParams = new Hashtable<String, Vector<String>>();
    if ((boundaryLine == null) || !boundaryLine.toLowerCase().startsWith("multipart"))
    {
      // es gibt keine Multiparts
      m_request = is.request;
    } 
    else 
    {
      // At first... the Terminate string
      int posBoundary = boundaryLine.indexOf("boundary=");
      // Adding 9 skips "boundary="; everything after it, including any following parameters,
      // becomes the boundary.
      m_boundary = "--" + boundaryLine.substring(posBoundary+9);
      m_inputStream = is.request.getInputStream();
      m_buffer = new byte[BUFFER_SIZE];
      // Für spätere Temporäredateien...
      m_dirTmp = new File (tempDir);
      if (!m_dirTmp.exists())
        m_dirTmp.mkdir();
      // Parsing the data...
      Parse();
      // close the input-stream
      m_inputStream.close();        
    } // if MultiParts  
    return;
  } // Ende Constructor MultipartParser

  private void AddParam(String paramName, String paramValue)
  {
    Vector<String> vec = m_multiParams.get(paramName);
    if (vec == null) 
    {
      vec = new Vector<String>();
      m_multiParams.put(paramName, vec);
    };
    vec.addElement(paramValue);
  } // private void AddParam(String paramName, String paramValue)

  public Enumeration<?> getParameterNames()
  {
    if (m_request != null)
      return m_request.getParameterNames();
    return m_multiParams.keys();
  } // getParameterNames
    

  public String getParameter(String name)
  {
  if (m_request != null)
    return m_request.getParameter(name);
    
  Vector<String> vec = m_multiParams.get(name);
  if (vec == null || vec.isEmpty()) return null;
  return vec.firstElement();
  } // public String getParameter(String name)

  public String[] getParameterValues(String name)
  {
    if (m_request != null)
      return m_request.getParameterValues(name);
    Vector<String> vec = m_multiParams.get(name);
    return (vec == null) ? 
           null :
		   vec.toArray(new String[0]);
  } // Ende getParameterValues(String name)

  /* This function returns true if the request was transferred as multipart. */
  public boolean isMultiPart()
  {
    // A null m_request means the body was parsed here as multipart.
    return m_request==null ? true:false;
  } // Ende public boolean isMultiPart()



  /**
   * A state machine over one fixed buffer. When too little unread data remains to hold a whole
   * boundary, the rest is moved to the front and refilled.
   */
  private void Parse() throws IOException
  {
    // Compute a 'combined' Boundary, i.e. it is possible that it
    // spreads over different block reads!
    byte combinedBoundary[] = 
                ("\r\n" + m_boundary).getBytes();
    // The CRLF before the boundary belongs to the boundary, not to the part's data, so it is left
    // out of stored values.
    int boundaryLen = combinedBoundary.length;
    // This value stores the amount of bytes read...
    // = the number of bytes where data are available in the buffer.
    int bytesRead;
    // Get the first portion of data...
    bytesRead = fillBuffer(0);
    if (bytesRead < 0)
      throw new EOFException ("Unexpected end of multipart data stream (first read)");

    // This is the last position up to where
    // there are valid data in the buffer
   int dataEnd = bytesRead;

     // looking for the first boundary
     int offset = 0;
     int state = PARSE_BOUNDARY;
    offset = pos(m_buffer, bytesRead, 0, m_boundary.getBytes(), m_boundary.length());
    // With no boundary in the first block, no parameters are recorded.
    if (offset == -1) return;

    String readName = null;
    String readValue = null;
    // Variables for the temporary files if needed.
    File tempFile = null;

    FileOutputStream fileBuilder = null;
     int tmpFileLen = 0;
     boolean lastboundary = false;
     // set when the last part has been stored
     boolean finished = false;
     // set when the buffer must be refilled before parsing goes on
     boolean refill = false;
     do
     {
        switch (state)
        {
			case PARSE_BOUNDARY:
          // The file of the finished part is closed, and its temporary path becomes the parameter
          // value.
          if (fileBuilder != null)
          {
            // Write back result and close
            fileBuilder.close();
            fileBuilder = null;
            readValue = tempFile.getPath();
            tmpFileLen = 0;
            tempFile = null;
          }
          // The value (or temporary filename) is passed to the parameter...
          if (readName != null)
          {
            // remember the old fields
            if (readValue != null)
            {
              // There may be anonymous values...
              AddParam (readName, readValue);
            }
            readName = null;
            readValue = null;
          }
          // lastboundary is set in PARSE_BODY after a "--" suffix, so the loop stops only after
          // the last part is stored.
          if (lastboundary)
          {
            // the data are finished...
            finished = true;
            break;
          } // Ende if (lastboundary)
          // Jump across the boundary in the buffer
          offset += boundaryLen;
          // Falls through into PARSE_HEADER on purpose, without another pass through the switch.
          state = PARSE_HEADER;
        case PARSE_HEADER:
				{
					// Get all fields until arriving at an empty line.
					int endLine = pos(m_buffer, bytesRead, offset, "\r\n".getBytes(), 2);
          // An empty line (endLine == offset) ends the headers; -1 means a header line is cut at
          // the buffer end.
          while (endLine > 0 && endLine != offset)
          {
            // becomes the current line to a string...
            String currentLine = new String(m_buffer, offset, endLine-offset);
            if (currentLine.toLowerCase().startsWith("content-disposition:"))
          {
            // Filter the name
            int posText = currentLine.toLowerCase().indexOf(" name=");
                // Adding 7 skips ` name="`; the name runs up to the next quote.
                readName = currentLine.substring(posText+7, currentLine.indexOf("\"", posText+7));
            if (currentLine.toLowerCase().indexOf(" filename=") != -1)
          {
            tempFile = File.createTempFile("multi", ".par", m_dirTmp);
            if (tempFile != null)
            {
             fileBuilder = new FileOutputStream (tempFile);
              }
            }
            } // if (currentLine.toLowerCase().startsWith(...
            // Go ahead and search the next one...
            offset = endLine+2;
                endLine = pos(m_buffer, bytesRead, offset, "\r\n".getBytes(), 2);
          } // Ende while (endLine > 0 && endLine != offset)
          if (endLine == -1)
          {
            refill = true;
            break;
          } // Ende if (endLine == -1)
          offset = endLine+2;
          // Falls through into PARSE_BODY after the blank line.
          state = PARSE_BODY;
        } // case PARSE_HEADER:
			case PARSE_BODY:
          {
            int boundaryPosition = pos(m_buffer, bytesRead, offset, combinedBoundary, boundaryLen);
            boolean boundaryFound = false;
            // A boundary too close to the buffer end to check its two trailing bytes is treated as
            // not found. Data is kept only up to a safe distance from the end, so a boundary split
            // across reads is not written out as data.
            if (boundaryPosition == -1 || boundaryPosition > bytesRead-boundaryLen-2)
            {
                dataEnd = bytesRead-boundaryLen-2;
            }
            else
          {
              // Boundary ohne Overlap!
              if (m_buffer[boundaryPosition+boundaryLen] == '-' &&
                  m_buffer[boundaryPosition+boundaryLen+1] == '-')
                {
               // Ok das war's...
                lastboundary = true;
                boundaryFound = true;
                dataEnd = boundaryPosition;
            }
            else if (m_buffer[boundaryPosition+boundaryLen] == '\r' &&
                     m_buffer[boundaryPosition+boundaryLen+1] == '\n')
          {
                boundaryFound = true;
                dataEnd = boundaryPosition;
            }
            else
            {
                dataEnd = bytesRead-boundaryLen-2;
            };
          }
            // It remains to write the data back...
            if (dataEnd >= offset)
			{
                // Text values may arrive over several refills and are joined; file parts stream
                // into the temporary file.
                if (fileBuilder == null)
                {
                  if (readValue == null)
                  readValue = new String(m_buffer, offset, dataEnd-offset);
                  else
                  readValue = readValue+new String(m_buffer, offset, dataEnd-offset);
                }
			  else
			  {
             fileBuilder.write (m_buffer,offset, dataEnd-offset);
             tmpFileLen += (dataEnd-offset); // nur kurz halten...
			  };
              offset = dataEnd;
              if (boundaryFound)
              {
                // Skips the CRLF that ends the boundary line. The PARSE_BOUNDARY step then adds
                // boundaryLen, which counts a leading CRLF, so the start lands just after the
                // boundary line.
                offset += 2;
                state = PARSE_BOUNDARY;
              }
          } // Ende if (dataEnd >= offset)
           break;
		   }
        default:
           break;
		   }; // Ende switch
        // Compacting whenever less than boundaryLen+3 bytes remain keeps a whole boundary plus its
        // suffix inside the buffer.
        if (refill || bytesRead-dataEnd < (boundaryLen+3) )
       {
          // Es besteht Gefahr der Ueberschneidung...
          // -> Restliche Bytes an den Anfang ziehen.
          refill = false;
          int i;
          int remaining = bytesRead-offset;
          for (i = 0; i < remaining; i++) m_buffer[i] = m_buffer[offset+i];
          // nachfuellen (im Idealfall tritt diese Fall selten ein...)
          int dread = fillBuffer(remaining);
          // End of stream is allowed only after the final boundary; dread is then -1, so bytesRead
          // shrinks by one.
          if ((dread < 0) && (!lastboundary))
            throw new EOFException ("Unexpected end of multipart data stream");
          offset = 0;
          bytesRead = remaining+dread;
          dataEnd = bytesRead;
       } // Ende if (refill ...)
     } while (!finished);
    return;
  } // Ende Parse

}; // Ende class MultipartParser
