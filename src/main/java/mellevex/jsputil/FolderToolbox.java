package mellevex.jsputil;

import mellevex.imsession.IMEnv;

/**
 * The folders of the users: a folder's list (default.rec) lies in its directory.
 */
public class FolderToolbox
{
    public static String getFolder(String owner, String folderName)
    {
        // E.g. owner "u1" and folder "f" give USERS_DATA/u1/folders/f.
        return IMEnv.getEnv("USERS_DATA") + "/" + owner + "/folders/" + folderName;
    }
}
