/*
 * Renders the HTML controls for an attachment bound to the current record: scan or upload buttons,
 * and show, print and delete buttons, each opening a JSP in a popup window. checkProperties reads
 * and validates the macro properties into fields, and it has to run before getHtml and
 * putPrintButtons, which read those fields; with m_printType still null the first string compare
 * in putPrintButtons throws. getHtml takes the row ID of the data source's root record and builds
 * a shared query string from it. It then either lists every generic attachment in a table or
 * handles the one named attachment. For each file it shows, it calls putPrintButtons, which picks
 * client and server print links from the print type and the kind of file.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.jsputil.AttachmentManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

public class UploadButtonMacro extends ButtonMacro
{
  protected static final String PRINTTYPE = "printtype";
  protected static final String SCANTYPE = "scantype";
  protected static final String SCANNAME = "scanname";
  protected static final String SOURCE = "source";
  protected static final String PREVIEW = "preview";
  protected static final String GENERIC = "generic";
  public static final String LPPARAMS = "lpparams";

  /**
   * Cells per table row in the generic listing; getHtml starts a new row before index 8, 16 and so
   * on.
   */
  protected static final int MAXCELLNUM = 8;

  /**
   * One of client, server or client&server, checked in checkProperties; the combined value makes
   * putPrintButtons emit both button groups.
   */
  private String m_printType;
  private boolean m_isPreview = false;
  /**
   * Set when property generic is yes; scan name and source are then not required, and getHtml
   * lists all attachments of the scan type instead of a single named one.
   */
  private boolean m_isGeneric = false;
  private String m_scanType;
  private String m_scanName;
  /**
   * Compared with scan in getHtml to choose a scan button over an upload button in edit mode.
   */
  private String m_source;

  public UploadButtonMacro(LayoutPart p)
  {
    super(p);
  }

  /**
   * Does nothing; the validated properties are read in checkProperties.
   */
  public void init() throws IMException
  {

  }

  public void checkProperties() throws IMException
  {
    // The ID, when present, is appended with a leading space to each error message, e.g. ID btn1
    // gives the suffix " btn1"; without an ID the suffix stays empty.
    String sID = getID();
    String sSuffix = "";
    if(sID == null)
      sSuffix = "";
    else
      sSuffix = " " + sID;

    // Print type is checked first and must match one of three exact strings; any other value,
    // including case variants, raises IMException.
    m_printType = getProperty(PRINTTYPE);
    if(m_printType == null){
      throw new IMException("Required property \""+PRINTTYPE+"\" missing in RecordButtonMacro"+sSuffix+"!");
    } else if(!"client".equals(m_printType) && !"server".equals(m_printType) && !"client&server".equals(m_printType)){
      throw new IMException("Illegal value of property \""+PRINTTYPE+"\": \""+m_printType+"\" in RecordButtonMacro "+sSuffix+"!");
    }

    // Preview and generic flags become true only for the exact value yes; a missing or different
    // value leaves them false.
    String sFlag = getProperty(PREVIEW);
    if("yes".equals(sFlag)) m_isPreview = true;
    sFlag = getProperty(GENERIC);
    if("yes".equals(sFlag)) m_isGeneric = true;

    // Scan type is required in both modes because it keys every AttachmentManager lookup in
    // getHtml.
    m_scanType = getProperty(SCANTYPE);
    if(m_scanType == null || m_scanType.length() == 0){
      throw new IMException("Required property \""+SCANTYPE+"\" missing in RecordButtonMacro"+sSuffix+"!");
    }

    // Scan name and source are required only in single-attachment mode; in generic mode these
    // fields are not set here.
    if(!m_isGeneric) {
      m_scanName = getProperty(SCANNAME);
      if(m_scanName == null || m_scanName.length() == 0){
        throw new IMException("Required property \""+SCANNAME+"\" missing in RecordButtonMacro"+sSuffix+"!");
      }

      m_source = getProperty(SOURCE);
      if(m_source == null || m_source.length() == 0){
        throw new IMException("Required property \""+SOURCE+"\" missing in RecordButtonMacro"+sSuffix+"!");
      }
    }
  }

  /**
   * Replaces the five HTML special characters with entities so attachment names can be placed in
   * cell text; null becomes an empty string. The buffer gets 16 spare chars for the growth, e.g.
   * a&b grows from 3 to 7 chars.
   */
  private static String escapeHtml(String s)
  {
    if(s == null) return "";
    StringBuffer sb = new StringBuffer(s.length() + 16);
    for(int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch(c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Returns the URL-encoded lpparams property as an extra query parameter with a leading
   * ampersand, or an empty string when it is missing or empty, so callers can append it
   * unconditionally.
   */
  private String getLpParamsURLPart()
  {
    String sParams = "";
    String sLpParams = getProperty(LPPARAMS);
    if(sLpParams != null && sLpParams.length() > 0) sParams = "&lpparams=" + Helper.URLEncode(sLpParams);
    return sParams;
  }

  /**
   * Builds the print buttons for one file named relative to the attachment root. Client printing
   * goes through printStatic.jsp for images and multi-file attachments; other kinds get a button
   * that points the user to the show dialog. Server printing also accepts PDFs and routes each
   * file kind to its own JSP.
   */
  public String putPrintButtons(String sRelativeFileName, LayoutDataSource ds)
  {
    StringBuffer result=new StringBuffer(1024);

    Helper.DEBUG("Uploading","filename (scanmacro): "+sRelativeFileName);

    if(m_printType.equals("client") || m_printType.equals("client&server")){
      if(AttachmentManager.isImage(sRelativeFileName) || AttachmentManager.isMultiple(sRelativeFileName)) {
        String sUrl = "/scheduler/printStatic.jsp?cFileName="+Helper.URLEncode(sRelativeFileName)+"&cPrintType=client";
        if(m_isPreview) sUrl += "&cPreview=yes";
        result.append("<A HREF='#' onClick=\"window.open('"+sUrl+"', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=1024, height=768'); return false;\"> ");
        result.append(JSHelper.getJsButton(ds.getSession(), "printWorkstation", "Print on Workstation"));
        result.append("</A>&nbsp;");
      } else {
        // show button that is linked to js-function
        result.append(JSHelper.getJsButton(ds.getSession(), "printWorkstation.d", "Print is possible by Show Attachment"));
        result.append("&nbsp;");
      }
    }
    if(m_printType.equals("server") || m_printType.equals("client&server")){
      if(AttachmentManager.isImage(sRelativeFileName) || AttachmentManager.isPdf(sRelativeFileName) || AttachmentManager.isMultiple(sRelativeFileName)) {
      	String sUrl = "";
        // PDFs are checked first and get an absolute path built from getDirRoot, while the other
        // targets get the relative name.
        if(AttachmentManager.isPdf(sRelativeFileName)){
          sUrl = "/scheduler/printPdf.jsp?cFileName="+Helper.URLEncode(AttachmentManager.getDirRoot()+"/"+sRelativeFileName)+getLpParamsURLPart();
          result.append("<A HREF='#' onClick=\"window.open('"+sUrl+"', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=200, height=50'); return false;\"> ");
        } else {
          sUrl = "/scheduler/printStatic.jsp?cFileName="+Helper.URLEncode(sRelativeFileName)+"&cPrintType=server";
          // Preview wins over the multi-file check, so a multi-file attachment with preview on
          // opens printStatic.jsp rather than printServerGS.jsp.
          if(m_isPreview) {
            sUrl += "&cPreview=yes"+getLpParamsURLPart();
            result.append("<A HREF='#' onClick=\"window.open('"+sUrl+"', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=1024, height=768'); return false;\"> ");
          } else if(AttachmentManager.isMultiple(sRelativeFileName)) {
            sUrl = "/scheduler/printServerGS.jsp?cFileName="+Helper.URLEncode(sRelativeFileName)+getLpParamsURLPart();
            result.append("<A HREF='#' onClick=\"window.open('"+sUrl+"', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=200, height=50'); return false;\"> ");
          } else {
            // The printStatic URL built above, with cPrintType=server, is itself URL-encoded and
            // passed as cPrintURL; e.g. for a.png the cPrintURL value is the encoded form of
            // /scheduler/printStatic.jsp?cFileName=a.png&cPrintType=server.
            sUrl = "/scheduler/printServer.jsp?cPrintURL="+Helper.URLEncode(sUrl)+getLpParamsURLPart();
            result.append("<A HREF='#' onClick=\"window.open('"+sUrl+"', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=200, height=50'); return false;\"> ");
          }
        }
        // The label is Print on followed directly by the printer info string from
        // AttachmentManager, with no space added here.
        result.append(JSHelper.getJsButton(ds.getSession(), "printServer", ("Print on" + AttachmentManager.getPrinterInfoOnButton(ds.getSession())) ));
        result.append("</A>&nbsp;");
      } else {
        // show button that is linked to js-function
        result.append(JSHelper.getJsButton(ds.getSession(), "printServer.d", "Print not possible"));
        result.append("&nbsp;");
      }
    }

    return result.toString();
  }


  /**
   * Builds the widget for the current record; sMode editonly adds scan, upload and delete
   * controls, while other modes show only open and print controls. The data source must be a
   * DBLayoutDataSource because of the cast below.
   */
  public String getHtml(String sIndent,String sMode,LayoutDataSource ds, String sRenderId)
  {
    StringBuffer result=new StringBuffer(1024);
    StringBuffer params=new StringBuffer(256);

    // The record ID stays empty when there is no entry or root record, so the lookups and links
    // then use an empty id.
    String sValue = "";
    // get record
    DBLDSEntry oE = ((DBLayoutDataSource)ds).getEntry();
    if(oE != null){
      DBLDSRecord oR = oE.getRootRecord();
      if(oR != null) {
        sValue = oR.m_srowID;
        Helper.DEBUG("UploadButtonMacro","idValue:"+sValue);
      }
    }

    // Shared query string for the scan, upload, show and delete popups, carrying type, record ID
    // and name.
    params.append("?type="+m_scanType+"&id="+sValue+"&name="+m_scanName);

    if(m_isGeneric) {

      // editonly-mode
      if(sMode.equals("editonly")) {
        // Generic scan and upload popups get the same parameters plus cGeneric=yes, and both
        // buttons are offered together, whereas the named mode offers one of them based on source.
        result.append("<A HREF=\"#\" onclick=\"window.open( '/scheduler/getscanname.jsp"+params.toString()+"&cGeneric=yes', 'PopUpScan', 'resizable=yes,width=650,height=240'); return false;\"> ");
        result.append(JSHelper.getJsButton(ds.getSession(), "scan", "Scan Attachment"));
        result.append("</A>&nbsp;");
        result.append("<A HREF=\"#\" onclick=\"window.open( '/scheduler/browseupload.jsp"+params.toString()+"&cGeneric=yes', 'PopUpBrowse', 'resizable=yes,width=800,height=240'); return false;\"> ");
        result.append(JSHelper.getJsButton(ds.getSession(), "uploadButton", "Upload Attachment"));
        result.append("</A>&nbsp;");
      }

      // show all generic attachments
      String[] aNames=AttachmentManager.getNamesGeneric(m_scanType,sValue);
      if(aNames!= null && aNames.length > 0) {
        result.append("<table width=\"100%\" border=1 bgcolor=\"#cccccc\"><tr>");
        for(int i = 0; i < aNames.length; i++) {
            // Closes a row before every eighth cell after the first; e.g. ten names give one row
            // of 8 cells and one of 2.
            if(i != 0 && i%MAXCELLNUM == 0) result.append("</tr><tr>");
            result.append("<td>" + escapeHtml(aNames[i]) + "<BR>");
            // The relative file name is needed twice: encoded for the show and delete links, and
            // raw for putPrintButtons, which encodes it itself.
            String sRFNG = AttachmentManager.getRelativeFileNameGeneric(m_scanType,sValue,aNames[i]);
            String sRFNGUrl = Helper.URLEncode(sRFNG);
            // "open"-button
            if(AttachmentManager.isMultipleGeneric(m_scanType,sValue,aNames[i])) {
              result.append("<A HREF=\"#\" onclick=\"window.open( '/cases/showmultipleattachment.jsp?cFileName="+sRFNGUrl+"', 'PopUpScan', 'resizable=yes,scrollbars=yes,width=1024,height=768'); return false;\"> ");
            } else {
              result.append("<A HREF=\"#\" onclick=\"window.open( '/cases/showattachment.jsp?cFileName="+sRFNGUrl+"', 'PopUpScan', 'resizable=yes,scrollbars=yes,width=1024,height=768'); return false;\"> ");
            }
            result.append(JSHelper.getJsButton(ds.getSession(),"openButton","Show Attachment"));
            result.append("</A>&nbsp;");
            // "print"-buttons
            result.append(putPrintButtons(sRFNG,ds));
            // "delete"-button
            if(sMode.equals("editonly")) {
              result.append("<A HREF=\"#\" onclick=\"window.open( '/scheduler/delattachment.jsp?cFileName=" + sRFNGUrl + "&cPreview=yes', 'DelAttachment', 'resizable=yes,scrollbars=yes,width=1024,height=768'); return false;\"> ");
              result.append(JSHelper.getJsButton(ds.getSession(),"deleteButton","Delete Attachment"));
              result.append("</A>");
            }
            result.append("</td>");
        }
        result.append("</tr></table>");
      }
    } else {
      result.append(sIndent + "<table cellpadding=0 cellspacing=0><tr>\n");
      boolean bExistsScan = false;
      // Existence of the named file decides both the Not Uploaded label and whether the open,
      // print and delete controls appear.
      bExistsScan = (AttachmentManager.getFile(m_scanType,sValue,m_scanName) != null);

      // Add text "Not Uploaded" if nothing exists yet
      if (!bExistsScan) {
        result.append(sIndent + "<td>Not Uploaded&nbsp;&nbsp;</td>");
      }

      result.append(sIndent + "<td>");

      // editonly-mode
      if(sMode.equals("editonly")) {
        // is it necessary to scan something?
        if("scan".equals(m_source)){
          result.append("<A HREF=\"#\" onclick=\"window.open( '/scheduler/scan.jsp"+params.toString()+"&settings=true', 'PopUpScan', 'resizable=yes,width=250,height=100'); return false;\"> ");
          result.append(JSHelper.getJsButton(ds.getSession(), "scan", "Scan Attachment"));
          result.append("</A>&nbsp;");
        } else { // no scan, possibility to upload something
          result.append("<A HREF=\"#\" onclick=\"window.open( '/scheduler/browseupload.jsp"+params.toString()+"', 'PopUpBrowse', 'resizable=yes,width=800,height=240'); return false;\"> ");
          result.append(JSHelper.getJsButton(ds.getSession(), "uploadButton", "Upload Attachment"));
          result.append("</A>&nbsp;");
        }
      }

      // always view of uploaded file and delete if anything is already scanned or uploaded
      if (bExistsScan) {
        String sRFN = AttachmentManager.getRelativeFileName(m_scanType,sValue,m_scanName);
        // some file seems to be uploaded, show "open"-button
        if(AttachmentManager.isMultiple(m_scanType,sValue,m_scanName)) {
          result.append("<A HREF=\"#\" onclick=\"window.open( '/cases/showmultipleattachment.jsp?cFileName="+Helper.URLEncode(sRFN)+"', 'PopUpScan', 'resizable=yes,scrollbars=yes,width=1024,height=768'); return false;\"> ");
        } else {
          // Single-file attachments are opened with the shared type, id and name parameters, while
          // multi-file ones above are opened by relative file name.
          result.append("<A HREF=\"#\" onclick=\"window.open( '/cases/showattachment.jsp"+params.toString()+"', 'PopUpScan', 'resizable=yes,scrollbars=yes,width=1024,height=768'); return false;\"> ");
        }
        result.append(JSHelper.getJsButton(ds.getSession(), "openButton", "Show Attachment"));
        result.append("</A>&nbsp;");
        // show the print buttons
        result.append(putPrintButtons(AttachmentManager.getRelativeFileName(m_scanType,sValue,m_scanName),ds));
        // in edit-mode show a delete button
        if(sMode.equals("editonly")){
          // Delete in single mode passes the shared parameters rather than a file name, plus
          // cPreview=yes.
          result.append("<A HREF=\"#\" onclick=\"window.open( '/scheduler/delattachment.jsp"+params.toString()+"&cPreview=yes"+ "', 'DelAttachment', 'resizable=yes,scrollbars=yes,width=1024,height=768'); return false;\"> ");
          result.append(JSHelper.getJsButton(ds.getSession(), "deleteButton", "Delete Attachment"));
          result.append("</A>&nbsp;");
        }
      }

      result.append("</td></tr></table>\n");
    }

    return result.toString();
  }

}
