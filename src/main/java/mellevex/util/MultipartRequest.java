/*
 * Reads a multipart request body into named parameters, or wraps a plain servlet request, and can
 * also assemble a multipart body from parameters added by the caller. The reading constructor
 * takes the boundary from the content-type header and runs parse, a three-state loop over a fixed
 * buffer. That loop finds each delimiter, reads the part headers, and sends the part's bytes
 * either into a text value or into a temporary file whose path becomes the value. Parsed values go
 * through addHashParam into an ordered list and a name-to-values map that the getParameter methods
 * read, and temporary file paths are also kept so cleanup can delete them. For outgoing bodies,
 * getBodyLength, getMultipartBody and writeMultipartBodyTo walk the same list and skip the same
 * empty entries.
 */
package mellevex.util;

import mellevex.imsession.IMSession;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

public class MultipartRequest
{
    /**
     * Type codes stored with each parameter; for a parsed part, MP_FILE_PARAM marks a value that
     * is a temporary file path, which addHashParam also records for cleanup.
     */
    public final static int MP_STRING_PARAM = 0;
    public final static int MP_FILE_PARAM = 1;

    private final static String CRLF = "\r\n";
    /**
     * Delimiter text. For a parsed request it already starts with "--" taken from the header
     * value; the body writers put a further "--" in front.
     */
    String m_boundary;

    /**
     * Every parameter in arrival order; this is the only list the body writers use.
     */
    Vector<MultiParam> m_params;
    /**
     * Name to all values, created only for a parsed multipart request; lookups use it when
     * m_request is null.
     */
    Hashtable<String, Vector<String>> m_hashParams;
    /**
     * Field name to the file name the client sent in filename=.
     */
    Properties m_fileParams;
    File m_dirTmp;
    /**
     * Paths of temporary files made for file parts; cleanup deletes them.
     */
    HashSet<String> m_multipartFiles;
    ServletInputStream m_inputStream;
    /**
     * Set only when the request is not multipart; its presence switches every lookup to the
     * servlet request.
     */
    HttpServletRequest m_request = null;
    /**
     * Holds unparsed bytes; parse moves the unread rest to the front before each new read, so a
     * header line or delimiter must fit within BUFFER_SIZE.
     */
    byte[] m_buffer;
    private final static int BUFFER_SIZE = 8*1024;
    /**
     * States of parse: PARSE_BOUNDARY closes out the previous part and steps past a delimiter
     * line, PARSE_HEADER reads header lines up to the blank line, and PARSE_BODY copies part data
     * up to the next delimiter.
     */
    private static final int PARSE_BOUNDARY = 0;
    private static final int PARSE_HEADER = 1;
    private static final int PARSE_BODY = 2;
    /**
     * Builds a boundary from the first five digits of the current time in milliseconds, then
     * twenty pieces chosen by rnd.nextInt(54) in three ranges, then the remaining digits of the
     * time.
     */
    private static String generateBoundary()
    {
        Random rnd = new Random();
        String strTimestamp = String.valueOf(System.currentTimeMillis());
        String strBoundary = strTimestamp.substring(0, 5);
        int i, r;
        for (i = 0; i < 20; ++i)
        {
            r = rnd.nextInt(54);
            if (r < 10)
                strBoundary += 0x30 + r;
            else
            if (r < 34)
                strBoundary += 0x61 + r - 10;
            else
                strBoundary += 0x41 + r - 34;
        }
        return strBoundary + strTimestamp.substring(5);
    }

    /**
     * Reads into m_buffer from posLeft, at most the free space up to BUFFER_SIZE, and returns the
     * count read. An out-of-range posLeft fails instead of reading nothing, and end of stream
     * raises EOFException, so parse stops on a body that ends before its closing delimiter.
     */
    private int fillBuffer(int posLeft)
    throws IOException
    {
        int size = 0;
        if (posLeft < 0 || posLeft >= BUFFER_SIZE)
        {
            throw new IOException("Multipart data does not fit into buffer");
        }
        if ((size = m_inputStream.read(m_buffer, posLeft, BUFFER_SIZE - posLeft)) == -1)
        {
            throw new EOFException("End of stream reached in fillBuffer()");
        }
        return size;
    }

    /**
     * Byte-by-byte search that returns the first index at or after searchFrom where the first
     * lenSearch bytes of searchStr appear, or -1. Start positions are tried only below srcLen -
     * lenSearch; for example, srcLen 10, lenSearch 2 and searchFrom 0 try indexes 0 to 7.
     */
    private static int pos(byte[] byteSrc, int srcLen, int searchFrom, byte[] searchStr, int lenSearch)
    {
        if (srcLen - searchFrom < lenSearch)
            return -1;
        int j, pos = -1;
        for (int i = searchFrom; i < srcLen - lenSearch; i++)
            if (byteSrc[i] == searchStr[0])
            {
                boolean succ = true;
                for (j = 1; j < lenSearch; ++j)
                {
                    if (byteSrc[i + j] != searchStr[j])
                    {
                        succ = false;
                        break;
                    }
                }
                if (succ)
                {
                    pos = i;
                    break;
                }
            }
        return pos;
    }

    /**
     * Keeps duplicate names in order, so getParameter returns the first value and
     * getParameterValues returns all of them.
     */
    private void addHashParam(String name, String value, int type)
    {
        m_params.add(new MultiParam(name, value, type));
        if (m_hashParams.containsKey(name))
            m_hashParams.get(name).addElement(value);
        else
        {
            Vector<String> v = new Vector<String>();
            v.addElement(value);
            m_hashParams.put(name, v);
        }
        if (type == MP_FILE_PARAM)
            m_multipartFiles.add(value);
    }

    private void  parse()
    throws IOException
    {
        // A delimiter between parts follows the line break that ends the previous part's data, so
        // that break is searched for together with it and never becomes part of a value.
        String strBoundary = CRLF + m_boundary;
        byte[] btBoundary = strBoundary.getBytes();
        int lenBoundary = btBoundary.length;
        // Room is needed for the delimiter, its two trailing bytes and the held-back tail; for
        // example, an 8-byte header value with "--" gives lenBoundary 12, far below 8192.
        if (lenBoundary + 3 + CRLF.length() >= BUFFER_SIZE)
        {
            throw new IOException("Multipart boundary too long");
        }
        int lastRead = 0, size_read = fillBuffer(lastRead);
        int bufferSize = size_read, posEnd = size_read;
        int state = PARSE_BOUNDARY, i, lenCRLF = CRLF.length();
        // The first delimiter opens the body and need not follow a line break, so it is searched
        // for without CRLF, and it must appear within the first read.
        int pos = pos(m_buffer, bufferSize, 0, m_boundary.getBytes(), m_boundary.length());
        if (pos == -1)
        {
            Helper.DEBUG("MultipartRequest", "parse() no starting boundary found");
            throw new IOException();
        }
        // These carry the current part across states and buffer refills: value holds the text
        // gathered so far, or the temp path once a file part ends.
        String name = null;
        StringBuffer value = null;
        File tmpFile = null;
        FileOutputStream fos = null;
        int fileSize = 0;
        boolean done = false;
        boolean boundaryEndReached = false, boundaryReached = false, needMoreData = false;
        try
        {
            while (!done)
            {
                switch (state)
                {
                    case PARSE_BOUNDARY:
                        boolean hasFile = false;
                        // An open stream means the part just finished was a file, so its value
                        // becomes the temp file path.
                        if (fos != null)
                        {
                            fos.close(); fos = null;
                            value = new StringBuffer(tmpFile.getPath());
                            fileSize = 0;
                            tmpFile = null;
                            hasFile = true;
                        }
                        if (name != null)
                        {
                            // Text was gathered as ISO-8859-1, one char per byte, so getBytes
                            // returns the original bytes and new String decodes them once with the
                            // platform's default charset. A part that had no name is dropped here.
                            if (value != null)
                                addHashParam(name, hasFile ? value.toString() : new String(value.toString().getBytes("ISO-8859-1")),
                                        hasFile ? MP_FILE_PARAM : MP_STRING_PARAM);
                            name = null;
                            value = null;
                        }
                        if (boundaryEndReached)
                        {
                            done = true;
                            continue;
                        }
                        // Lands just after the line break ending the delimiter line. For "--abc"
                        // found at 0, lenBoundary is 7 and pos becomes 7, past "--abc\r\n". For
                        // later delimiters the body step leaves pos at posBoundary+2, and adding 7
                        // reaches the same point.
                        pos += lenBoundary;
                        state = PARSE_HEADER;
                        // fall through

                    case PARSE_HEADER:
                        int posPrev = pos;
                        posEnd = pos(m_buffer, bufferSize, pos, CRLF.getBytes(), lenCRLF);
                        // A line break right at posPrev is the blank line that ends the headers; a
                        // posEnd of -1 means the current line is not yet complete in the buffer.
                        while (posEnd > 0 && posEnd != posPrev)
                        {
                            String str = new String(m_buffer, posPrev, posEnd - posPrev);
                            if (str.toLowerCase().startsWith("content-disposition:"))
                            {
                                // The index plus 7 skips the text ` name="`, so the name runs up
                                // to the next quote.
                                pos = str.toLowerCase().indexOf(" name=");
                                int nameEnd = (pos == -1) ? -1 : str.indexOf("\"", pos + 7);
                                if (nameEnd == -1)
                                {
                                    throw new IOException("Malformed content-disposition header");
                                }
                                name = str.substring(pos + 7, nameEnd);
                                // A filename attribute makes this a file part: its data goes to a
                                // new temp file in m_dirTmp and the quoted client name is stored.
                                // A failure while reading that quoted name only skips storing it.
                                if ((pos = str.toLowerCase().indexOf(" filename=")) != -1)
                                {
                                    tmpFile = File.createTempFile("multi", ".par", m_dirTmp);
                                    if (tmpFile != null)
                                        fos = new FileOutputStream(tmpFile);
                                    try
                                    {
                                        pos = str.indexOf("\"", pos + 1);
                                        String filename = str.substring(pos + 1, str.indexOf("\"", pos + 1));
                                        m_fileParams.setProperty(name, filename);
                                    }
                                    catch (Throwable t) {}
                                }
                            }
                            // Header lines already read are consumed, so after a refill the search
                            // resumes at the first incomplete line.
                            pos = posPrev = posEnd + lenCRLF;
                            posEnd = pos(m_buffer, bufferSize, pos, CRLF.getBytes(), lenCRLF);
                        }
                        if (posEnd == -1)
                        {
                            needMoreData = true;
                            break;
                        }
                        // Skips the blank line's break; the part data starts there.
                        pos = posPrev + lenCRLF;
                        state = PARSE_BODY;
                        // fall through

                    case PARSE_BODY:
                        boundaryReached = false;
                        int posBoundary = posEnd = pos(m_buffer, bufferSize, pos, btBoundary, lenBoundary);
                        // A match counts only when two more bytes follow it, and those decide:
                        // "--" marks the closing delimiter, CRLF an ordinary one. Otherwise, or
                        // with no match, data is taken only up to lenBoundary + lenCRLF bytes
                        // before the buffer end. This holds back a tail where a delimiter could
                        // begin and be completed by the next read.
                        if (posBoundary != -1 && posBoundary <= bufferSize - lenBoundary - lenCRLF )
                        {
                            if (m_buffer[posBoundary + lenBoundary] == '-')
                                if (m_buffer[posBoundary + lenBoundary + 1] == '-')
                                {
                                    posEnd = posBoundary;
                                    boundaryReached = true;
                                    boundaryEndReached = true;
                                }
                                else
                                    posEnd = bufferSize - lenBoundary - lenCRLF;
                            else
                            if (m_buffer[posBoundary + lenBoundary] == '\r')
                                if (m_buffer[posBoundary + lenBoundary + 1] == '\n')
                                {
                                    boundaryReached = true;
                                    posEnd = posBoundary;
                                }
                                else
                                    posEnd = bufferSize - lenBoundary - lenCRLF;
                            else
                                posEnd = bufferSize - lenBoundary - lenCRLF;
                        }
                        else
                        {
                            posEnd = bufferSize - lenBoundary - lenCRLF;
                        }
                        // posEnd can fall below pos when the buffer holds less than that tail, and
                        // then nothing is copied this round.
                        if (posEnd >= pos)
                        {
                            if (fos == null)
                            {
                                // A text value is gathered byte for byte and decoded once it is
                                // whole, so a character split between two reads stays whole.
                                if (value == null)
                                    value = new StringBuffer(new String(m_buffer, pos, posEnd - pos, "ISO-8859-1"));
                                else
                                    value.append(new String(m_buffer, pos, posEnd - pos, "ISO-8859-1"));
                            }
                            else
                            {
                                // File parts are written as raw bytes, so binary data passes
                                // through unchanged.
                                fos.write(m_buffer, pos, posEnd - pos);
                                fileSize += posEnd - pos;
                            }
                            pos = posEnd;
                            if (boundaryReached)
                            {
                                // Steps over the CRLF that starts the delimiter; PARSE_BOUNDARY
                                // then adds lenBoundary.
                                pos += lenCRLF;
                                state = PARSE_BOUNDARY;
                            }
                        }
                    break;
                }
                // Refills when a header line was incomplete or fewer than lenBoundary + 3 bytes
                // remain after posEnd. For example, bufferSize 8192 and lenBoundary 7 give a
                // held-back posEnd of 8183, leaving 9 < 10. The tail from pos is then moved to the
                // front and new data is read behind it.
                if (needMoreData || bufferSize - posEnd < lenBoundary + 3)
                {
                    needMoreData = false;
                    // rotate: move the unparsed rest to the buffer start and read more
                    int remaining = bufferSize - pos;
                    for (i = 0; i < remaining; ++i)
                    {
                        m_buffer[i] = m_buffer[pos + i];
                    }
                    size_read = fillBuffer(remaining);
                    lastRead = remaining + size_read;
                    pos = 0; bufferSize = lastRead; posEnd = bufferSize;
                }
            }
        }
        finally
        {
            // A request that fails part way leaves no temporary file and no open stream behind.
            if (!done)
            {
                if (fos != null)
                    fos.close();
                if (tmpFile != null)
                    tmpFile.delete();
                cleanup();
            }
        }
    }

    /**
     * Starts an empty body to be built with addParam, using a generated boundary; no lookup map is
     * created.
     */
    public MultipartRequest()
    {
        m_hashParams = null;
        m_params = new Vector<MultiParam>();
        m_boundary = MultipartRequest.generateBoundary();
        m_multipartFiles = new HashSet<String>();
        m_fileParams = new Properties();
    }

    /**
     * If content-type starts with multipart, the body is parsed at once into values and temp files
     * under dirTmp (created if missing), and the input stream is closed. Otherwise every servlet
     * parameter is copied into m_params as a text value, and lookups go to the request.
     */
    public MultipartRequest(IMSession session, String dirTmp)
        throws IOException
    {
        String contentType = session.request.getHeader("content-type");
        int pos = 0;
        m_params = new Vector<MultiParam>();
        if (contentType != null && contentType.toLowerCase().startsWith("multipart"))
        {
            m_hashParams = new Hashtable<String, Vector<String>>();
            m_multipartFiles = new HashSet<String>();
            m_fileParams = new Properties();
            pos = contentType.indexOf("boundary=");
            if (pos == -1 || pos + 9 >= contentType.length())
            {
                throw new IOException("Missing multipart boundary");
            }
            // Everything after "boundary=" to the end of the header becomes the delimiter, with
            // "--" in front as it appears in the body.
            m_boundary = "--" + contentType.substring(pos + 9);
            m_inputStream = session.request.getInputStream();
            m_buffer = new byte[BUFFER_SIZE];
            m_dirTmp = new File(dirTmp);
            if (!m_dirTmp.exists())
                m_dirTmp.mkdir();
            parse();
            m_inputStream.close();
        }
        else
        {
            m_request = session.request;
            Enumeration nl = session.request.getParameterNames();
            while (nl.hasMoreElements())
            {
                String name = (String)nl.nextElement();
                String[] values = session.request.getParameterValues(name);
                if (values != null)
                    for (int i = 0; i < values.length; i++)
                        m_params.add(new MultiParam(name, values[i], MP_STRING_PARAM));
            }
        }
    }

    /**
     * Replaces the delimiter used by getContentType and the body writers, so it must be called
     * before writing.
     */
    public void setBoundary(String newBoundary)
    {
        m_boundary = newBoundary;
    }

    public void addParam(String name, String value, int iType)
    {
        m_params.add(new MultiParam(name, value, iType));
    }

    public String getContentType()
    {
        return "multipart/form-data; boundary=" + m_boundary;
    }

    /**
     * Writes an opening delimiter line before each parameter and ends with the closing delimiter;
     * entries whose getLength is zero are left out entirely.
     */
    public void writeMultipartBodyTo(OutputStream os)
        throws IOException
    {
        String strFirstDelimiter =  "--" + m_boundary + CRLF;
        String strLastDelimiter =  "--" + m_boundary + "--" + CRLF;
        MultiParam param;
        byte[] btFirstDelimiter = strFirstDelimiter.getBytes();
        for (int i = 0; i < m_params.size(); i++)
        {
            param = m_params.get(i);
            if (param.getLength() == 0)
                continue; // a missing file: no part at all
            os.write(btFirstDelimiter);
            param.writeTo(os);
        }
        os.write(strLastDelimiter.getBytes());
    }

    /**
     * Sums what the writers emit: for each parameter with nonzero length, the delimiter line plus
     * getLength, then the closing line. With boundary "abc" the lines are 7 and 9 chars, so
     * parameters of 20 and 30 give 7+20+7+30+9 = 73.
     */
    public int getBodyLength()
         throws IOException
     {
        String strFirstDelimiter =  "--" + m_boundary + CRLF;
        String strLastDelimiter=  "--" + m_boundary + "--" + CRLF;
        int iLenFirstDelim = strFirstDelimiter.length(), iBodyLen = 0;
        MultiParam param;
        for (int i = 0; i < m_params.size(); i++)
        {
            param = m_params.get(i);
            if (param.getLength() == 0)
                continue;
             iBodyLen += iLenFirstDelim + param.getLength();
        }
        iBodyLen += strLastDelimiter.length();
         return iBodyLen;
     }

    /**
     * Allocates exactly getBodyLength bytes and fills them in writeMultipartBodyTo's order. Each
     * copy returns the offset passed to the next, so both methods must skip the same entries.
     */
    public byte[] getMultipartBody()
        throws IOException
    {
        String strFirstDelimiter =  "--" + m_boundary + CRLF;
        String strLastDelimiter =  "--" + m_boundary + "--" + CRLF;
        byte[] btBody = new byte[this.getBodyLength()];
        MultiParam mp;

        long i, lOffset = 0;
        byte[] btFirstDelimiter = strFirstDelimiter.getBytes();
        for (i = 0; i < m_params.size(); i++)
        {
            if (m_params.get((int)i).getLength() == 0)
                continue;
            lOffset = MultiParam.copyBytes(btFirstDelimiter, btBody, lOffset);
            mp = m_params.get((int)i);
            lOffset = mp.getBytes(btBody, lOffset);
        }
        MultiParam.copyBytes(strLastDelimiter.getBytes(), btBody, lOffset);
        return btBody;
    }

    /**
     * When wrapping, the names come from the servlet request; otherwise they come from the parsed
     * map, one per distinct field.
     */
    public Enumeration<String> getParameterNames()
    {
        if (m_request != null)
            return m_request.getParameterNames();
        return m_hashParams.keys();
    }

    /**
     * For a parsed file field the value is the temp file path, not the file content.
     */
    public String getParameter(String name)
    {
        if (m_request != null)
            return m_request.getParameter(name);
        Vector<String> v = m_hashParams.get(name);
        if (v != null && !v.isEmpty())
            return v.firstElement();
        return null;
    }

    public String[] getParameterValues(String name)
    {
        if (m_request != null)
            return m_request.getParameterValues(name);
        Vector<String> v = m_hashParams.get(name);
        if (v != null && !v.isEmpty())
            return v.toArray(new String[0]);
        return null;
    }

    /**
     * Returns null when wrapping, or when the field had no filename.
     */
    public String getFileNameFor(String paramName)
    {
        if (m_request == null && m_fileParams != null)
            return m_fileParams.getProperty(paramName);
        return null;
    }

    /**
     * Part headers are not kept, so a parsed request has no headers to return.
     */
    public String getHeader(String headerName)
    {
        if (m_request != null)
            return m_request.getHeader(headerName);
        return null;
    }

    /**
     * Also true for the no-argument constructor, which sets no request.
     */
    public boolean isMultiPart()
    {
        return m_request == null;
    }

    /**
     * Deletes every temp file recorded for file parts. parse calls it on failure, and with no
     * recorded set, as when wrapping, it does nothing.
     */
    public void cleanup()
    {
        File f;
        if (m_multipartFiles == null)
            return;
        Iterator<String> iter = m_multipartFiles.iterator();
        while (iter.hasNext())
        {
            f = new File(iter.next());
            f.delete();
        }
    }
}
