package mellevex.util;

import mellevex.imsession.IMEnv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Extension of java.util.Properties.
 * Among other things the IMProperties-class supports the definition of multiline
 * values in a property-file. This works with delimiter-characters enclosing
 * each value.
 */

public class IMProperties extends Properties {

    static final long serialVersionUID = 0;

    /**
     * Specifies the default mode for loading property-files.
     * melleVex-property-files...
     */
    public static final int DEFMODE_IMPB = 0;
    /**
     * Specifies the default mode for loading property-files.
     * ...are equivalent to the property-files used in typical
     * Java-programs.
     */
    public static final int DEFMODE_JAVA = 1;
    /**
     * Specifies the default mode for loading property-files.
     * ...are equivalent to the property-files used in typical
     * Java-programs, but surrounding quote-characters are stripped.
     */
    public static final int DEFMODE_JAVA_QUOTES = 2;
    private static final int DELIMITER_FIRST = 33;
    private static final int DELIMITER_LAST = 64;
    private static final int DELIMITER_NUM = 32;

    protected void debug( String msg ) {
        IMEnv.debugLog("IMProperties: " + msg );
    }

    // Constructors
    //*************
    /**
     * Default contructor.
     * @see java.util.Properties
     */
    public IMProperties() {}

    /**
     * Contructor.
     * @param defaults property values used as defaults (as specified
     *  in java.util.Properties)
     */
    public IMProperties(Properties defaults) { super(defaults); }

    // Reading property-files/files
    //*****************************
    /**
     * Reads the properties from an InputStream. The default mode of this method
     *  is specified by a class constant. The default mode may change, so if
     *  special properties are required, use the load-method-method that takes
     *  the mode-parameter instead of relying on the default mode. ATTENTION:
     *  In most cases the mode-parameter is required!
     * @see java.util.Properties#load(java.io.InputStream)
     */
    public void recLoad(InputStream inStream) {
        recLoad(inStream, DEFMODE_IMPB);
    }

    /**
     * Read properties from an InputStream.
     * @see mellevex.util.IMProperties#recLoad(java.io.InputStream)
     * @param mode how should be read - as defined by the constant-values
     */
    public void recLoad(InputStream inStream, int mode) {
        try {
            if (mode == DEFMODE_JAVA) {
                super.load(inStream);
            } else if (mode == DEFMODE_JAVA_QUOTES) {
                super.load(inStream);
                /* Everything is loaded. Now having a closer look to
                 *  extend that values begin and end with quotes.
                 *  If this is the case, then these quotes will be
                 *  removed from the inserted properties.
                 */
                final String QUOTES1 = "\"";
                final String QUOTES2 = "'";
                String value;
                String key;
                // check each property
                Enumeration<?> e = propertyNames();
                while (e.hasMoreElements()) {
                    key = (String) e.nextElement();
                    value = getProperty(key);
                    if (    value != null
                         && value.length() >= QUOTES1.length() + QUOTES2.length()
                         && (   (value.startsWith(QUOTES1) && value.endsWith(QUOTES1))
                             || (value.startsWith(QUOTES2) && value.endsWith(QUOTES2))
                            )
                       ) {
                        setProperty(key,value.substring(1,value.length()-1));
                    }
                }
            } else {
                // IMPB-Mode
                IMLoad(inStream);
            }
        } catch (IOException e) {
            debug("IOException " + e.getMessage());
        }
    }

    /**
     * Reads the properties stored in a property-file.
     * @see mellevex.util.IMProperties#recLoad(java.io.InputStream)
     * @param filename the absolute path of the file used
     */
    public void recRead(String filename, int mode) {
        try {
            InputStream inStr = new FileInputStream(filename);
            this.recLoad(inStr, mode);
            inStr.close();
        } catch (FileNotFoundException e) {
            // if the file does not exists, nothing is read.
        } catch (IOException e) {
            debug("IOException " + e.getMessage());
        };
    }

    /**
     * Reads the properties stored in a property-file.
     * @see mellevex.util.IMProperties#recLoad(java.io.InputStream)
     * @param filename the absolute path of the file used
     */
    public void recRead(String filename) {
        recRead(filename, DEFMODE_IMPB);
    }

    // Internal functions for reading the property files
    //**************************************************
    /**
     * Internal function for performing the task of reading the properties.
     * @param inStream InputStream
     * @throws IOException
     */
    private void IMLoad(InputStream inStream) throws IOException {
        // States of the miniature-parser
        int IMLOAD_SEARCH_START = 0;
        int IMLOAD_PROPERTY_NAME = 1;
        int IMLOAD_PROPERTY_VALUE_START = 2;
        int IMLOAD_PROPERTY_VALUE = 3;
        int IMLOAD_COMMENT = 4;
        char[] buffer = new char[2048];
        int state = IMLOAD_SEARCH_START;
        StringBuffer key = new StringBuffer();
        StringBuffer val = new StringBuffer();
        char delimiter = '"';
        int size;
        // loop for reading blocks as chunks of characters
        InputStreamReader inr = new InputStreamReader(inStream, "ISO-8859-1");
        while (-1 != (size = inr.read(buffer))) {
            // loop for single traversing the block-characters
            for (int i = 0; i < size; i++) {
                char cur = buffer[i];
                switch (state) {
                case 0: // search start
                    if (cur == '#') {
                        state = IMLOAD_COMMENT;
                    } else if (!Character.isWhitespace(cur)) {
                        state = IMLOAD_PROPERTY_NAME;
                        i--;
                    }
                    break;
                case 1: // record property-name
                    if (cur == '=') {
                        state = IMLOAD_PROPERTY_VALUE_START;
                    } else {
                        key.append(cur);
                    }
                    break;
                case 2: // waiting for the beginning delimiter
                    delimiter = cur;
                    state = IMLOAD_PROPERTY_VALUE;
                    break;
                case 3: // record property-value
                    if (cur == delimiter) {
                        setProperty(key.toString(), val.toString());
                        key.delete(0,key.length());
                        val.delete(0,val.length());
                        state = IMLOAD_COMMENT; // waiting for new entries...
                    } else {
                        val.append(cur);
                    }
                    break;
                case 4: // ignoring comment-lines
                    if (cur == '\n') {
                        state = IMLOAD_SEARCH_START;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns a delimiter (from the range specified via private-constants...)
     * to be used. This is useful if an melleVex-property-file is saved... If the value
     * contains the delimiter, it will be returned another delimiter. If no
     * delimiter is available, the value returned by a call of this
     * function is the so-called null-character.
     * @param value the value of a possible property
     * @return delimiter character
     */
    private static char findSeparator(String value) {
        int[] used = new int[DELIMITER_NUM];
        for (int a = 0; a < DELIMITER_NUM; a++) {
            used[a] = 0;
        };
        //
        char ch;
        for (int i = 0; i < value.length(); i++) {
            ch = value.charAt(i);
            if (ch >= DELIMITER_FIRST && ch <= DELIMITER_LAST) {
                used[ch - DELIMITER_FIRST] = 1;
            }
        }
        // first try: the quote-character"
        if (used['"' - DELIMITER_FIRST] == 0) {
            return '"';
        }
        // second try: the quote-character'. This looks ugly here,
        // but the ASCII-code is fixed, so o.k.
        if (used['\'' - DELIMITER_FIRST] == 0) {
            return '\'';
        }
        // Again, the ASCII-code (i.e., ! to @) is fixed, so o.k.
        int u = 0;
        while (u < DELIMITER_NUM && used[u] == 1) {
            u ++;
        }
        if (u < DELIMITER_NUM) {
            return (char) (DELIMITER_FIRST + u);
        }
        return '\0';
    }

    // Writing property-files...
    //**************************
    /**
     * Saves the properties into an OutputStream.
     * @param out OutputStream
     * @param header Header/comment for the stored data
     */
    private void IMSave(OutputStream out, String header) throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(out, "ISO-8859-1");
        if (header != null) {
            writer.write(header);
            writer.write('\n');
            writer.flush();
        }
        //
        char delimiter;
        String key;
        String val;
        Enumeration<?> values = propertyNames();
        while (values.hasMoreElements()) {
            key = (String) values.nextElement();
            val = getProperty(key);
            delimiter = findSeparator(val);
            writer.write(key);
            writer.write('=');
            writer.write(delimiter);
            writer.write(val);
            writer.write(delimiter);
            writer.write('\n');
            writer.flush();
        };
        writer.flush();
    }

    /**
     * Saves properties into an OutputStream, preceded by a notice that
     * the file is generated and by the optional header.
     * The properties are saved in the ISO-8859-1 (Latin 1)-format.
     * @see java.io.OutputStream
     * @param out OutputStream
     * @param header Header/comment for the stored data
     */
    public void recSave(OutputStream out, String header) {
        String legend = "# THIS IS A GENERATED FILE. DO NOT EDIT !!!\n";
        if (header != null) {
            // a header is a comment, so that a reload skips it
            legend = legend + (header.startsWith("#") ? header : "# " + header);
        }
        try {
            IMSave(out, legend);
        } catch (IOException e) {
            debug("IOException " + e.getMessage());
        }
    }

    /**
     * @see mellevex.util.IMProperties#recSave(java.io.OutputStream, java.lang.String)
     * @param out OutputStream
     */
    public void recSave(OutputStream out) {
        recSave(out, null);
    }

    /**
     * @see mellevex.util.IMProperties#recSave(java.io.OutputStream,java.lang.String)
     * @param filename the absolute path of the file used
     */
    public void recWrite(String filename, String header) {
        // If required, create the path
        File parent = (new File(filename)).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        };
        // Writing the property-file...
        try {
            OutputStream out = new FileOutputStream(filename);
            recSave(out, header);
            out.close();
        } catch (FileNotFoundException e) {              
            Helper.DEBUG("IMProperties:recWrite",Helper.throwable2String(e) );
        } catch (IOException e) {              
            Helper.DEBUG("IMProperties:recWrite",Helper.throwable2String(e) );
        }
    }

    /**
     * @see mellevex.util.IMProperties#recWrite(java.lang.String, java.lang.String)
     * @param filename the absolute path of the file used
     */
    public void recWrite(String filename) {
        recWrite(filename, null);
    }

    // Handling arrays...
    //*******************
    /**
     * Splits the given string-value into a string-array with
     * '\n' as delimiter.
     * @see mellevex.util.IMProperties#tokenize(java.lang.String,java.lang.String)
     */
    public static String[] tokenize(String list) {
        return tokenize(list, "\n");
    }

    /**
     * Splits the given string-value into a string-array with
     * the delimiter passed to the function.
     * @see java.util.StringTokenizer
     */
    public static String[] tokenize(String list, String delim) {
        StringTokenizer st = new StringTokenizer(list, delim);
        List<String> ar = new ArrayList<String>();
        String token;
        while (st.hasMoreTokens()) {
            // read the token
            token = st.nextToken();
            // Perhaps the token ends with '\r', which is removed.
            if (token.endsWith("\r")) {
                token = token.substring(0,token.length() - 1);
            };
            // add the token...
            ar.add(token);
        };
        return ar.toArray(new String[0]);
    }

    /**
     * Returns a string made from the the string array using
     * '\n' as delimiter between the entries.
     * @see mellevex.util.IMProperties#tokenize(java.lang.String)
     */
    public static String assemble(String[] list) {
        return assemble(list,"\n");
    }

    /**
     * Returns a string made from the the string array using
     * the given delimiter between the entries.
     * @see mellevex.util.IMProperties#tokenize(java.lang.String,java.lang.String)
     */
    public static String assemble(String[] list, String delim) {
        StringBuffer tmp = new StringBuffer();
        for (int i = 0; i < list.length; i++) {
            tmp.append(delim + list[i]);
        }
        String result = tmp.toString();
        if (tmp.length() > 0) {
            result = tmp.substring(delim.length());
        }
        return result;
    }

    // Quick access for informations stored in
    // IMProperties-files
    //****************************************************
   /**
     * Returns the stored value of a property in a file.
     * The mode is specified by a class constant. The default mode may change,
     * so if special properties are required, use the method that
     * takes the mode-parameter instead of relying on the default mode.
     * @param filename queried file
     * @param key queried property
     * @see #readValueFromFile(java.lang.String,java.lang.String,int)
     * @return String-representation of the value
     */
    public static String readValueFromFile(
          String filename
        , String key
    ){
        return readValueFromFile( filename, key, DEFMODE_IMPB );
    }

   /**
     * Returns the stored value of a property in a file.
     * @see #readValueFromFile(java.lang.String,java.lang.String)
     * @param mode how should be read - as defined by the constant-values
     * @return String-representation of the value
    */
    public static String readValueFromFile(
          String filename
        , String key
        , int mode
    ){
        return readValueFromFile( filename, key, mode, "" );
    }

    /**
     * Same as readValueFromFile but it is possible to
     * state a default if the specified property is not
     * set in the file.
     * @see #readValueFromFile(java.lang.String,java.lang.String)
     * @return String-representation of the value
     */
    public static String readValueFromFile(
          String filename
        , String key
        , String defaultValue
    ){
        return readValueFromFile( filename, key, DEFMODE_IMPB, defaultValue );
    }
   /**
     * Same as readValueFromFile but it is possible to
     * state a mode and a default if the specified property is not
     * set in the file.
     * @see #readValueFromFile(java.lang.String,java.lang.String)
     * @return String-representation of the value
     */
    public static String readValueFromFile(
          String filename
        , String key
        , int mode
        , String defaultValue
    ){
        IMProperties prop = new IMProperties();
        prop.recRead( filename, mode);
        return prop.getProperty( key, defaultValue );
    }

    /**
     * Returns the stored property in a file as an array.
     * @see #readValuesFromFile(java.lang.String,java.lang.String,java.lang.String[])
     * @see #recRead(java.lang.String)
     * @return an array of strings representing the value(s)
    */
    public static String[] readValuesFromFile(
          String filename
        , String key
    ){
        return readValuesFromFile( filename, key, DEFMODE_IMPB );
    }

   /**
     * Same as readValuesFromFile but it is possible to
     * state a mode and a default if the specified property is not
     * set in the file.
     * @see #readValuesFromFile(java.lang.String,java.lang.String)
     * @return an array of strings representing the value(s)
     */
    public static String[] readValuesFromFile(
          String filename
        , String key
        , int mode
        , String[] defaultValue
    ){
        return tokenize(
            readValueFromFile(
                filename, key, mode, assemble(defaultValue)
            )
        );
    }

   /**
     * Same as readValuesFromFile but it is possible to
     * state a default if the specified property is not
     * set in the file.
     * The mode is specified by a class constant. The default mode may change,
     * so if special properties are required, use the method that
     * takes the mode-parameter instead of relying on the default mode.
     * @see #readValuesFromFile(java.lang.String,java.lang.String)
     * @return an array of strings representing the value(s)
     */
    public static String[] readValuesFromFile(
          String filename
        , String key
        , String[] defaultValue
    ){
        return tokenize(
            readValueFromFile(
                filename, key, DEFMODE_IMPB, assemble(defaultValue)
            )
        );
    }

    /**
     * Same as readValuesFromFile but it is possible to state a mode.
     * @param mode how should be read - as defined by the constant-values
     * @return an array of strings representing the value(s)
     */
    public static String[] readValuesFromFile(
          String filename
        , String key
        , int mode
    ){
        return tokenize(
            readValueFromFile( filename, key, mode )
        );
    }

    /**
     * Stores a property into a file. If the file does not exist,
     * a new file is created. If the file exists, it is stored in
     * overwriting mode.
     * @param filename filename to write the property into
     * @param key property-name
     * @param value value of the property
     */
    public static void setValueInFile(
          String filename
        , String key
        , String value
    ){
        IMProperties prop = new IMProperties();
        prop.recRead( filename );
        prop.setProperty( key, value );
        prop.recWrite( filename );
    }

   /**
     * Stores a property into a file. If the file does not exist,
     * a new file is created. If the file exists, it is stored in
     * overwriting mode.
     * @param filename filename to write the property into
     * @param key property-name
     * @param value value of the property
     */
    public static void setValuesInFile(
          String filename
        , String key
        , String[] value
    ){
        StringBuffer tmp = new StringBuffer();
        for ( int i = 0; i < value.length; i++ ) {
            tmp.append( "\n" + value[i] );
        }
        String assmd = tmp.toString();
        if (tmp.length() > 0) {
            assmd = tmp.substring(1);
        };
        //
        IMProperties prop = new IMProperties();
        prop.recRead( filename );
        prop.setProperty( key, assmd );
        prop.recWrite( filename );
    }

    /**
     * Removes a property from a file. If a property does not exist
     * in the file yet, then nothing will happen.
     * @param filename file to perform the operation on...
     * @param key name of the property to remove.
     */
    public static void removeValueFromFile (
          String filename
        , String key
    ){
        IMProperties prop = new IMProperties();
        prop.recRead(filename);
        prop.remove(key);
        prop.recWrite(filename);
    }

    @Override
    public String toString() {
        String out = super.toString() + ":";
        Enumeration<Object> e = this.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            out += "\n  " + key + " -> " + this.getProperty(key);
        };
        return out;
    }

}
