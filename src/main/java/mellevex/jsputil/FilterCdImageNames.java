package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.util.FilterNames;
import mellevex.util.Helper;

import java.io.File;

/**
 * File name filter that accepts matching files not older than one day.
 * Older files are handed to the native cleanup script and rejected.
**/

public class FilterCdImageNames extends FilterNames {

  /**
   * Filter all files matching the given name.
  **/
  public FilterCdImageNames (String filter) { super(filter, 1); }


  /** @return true if the base filter accepts the file and it is not older than one day. Older files are cleaned up natively. **/
  public boolean accept (File dir, String name) {
    if (super.accept(dir, name)) {
      File f = new File (dir,name);
      long modified = f.lastModified();
      // The age limit is 86,400,000 ms, which is 24 hours since the last modification.
      if ((System.currentTimeMillis()-modified) > (1000*60*60*24)) {
        // The id lies between a 5-character prefix and a 4-character extension; a name with no
        // room for one has no id and is not handed to cleanup.sh.
        if (name.length() > 9)
          Helper.runCommand(
            new String [] {
              IMEnv.getEnv("HOME") + "/component/cd/cleanup.sh",
              name.substring(5, name.length()-4)
            }, 
            new String [] { "HOME="+IMEnv.getEnv("HOME") }
          );
        // Expired files are rejected after cleanup has started, so callers never see them.
        return false;
      }
      return true;
    }
    else return false;
  }

}
