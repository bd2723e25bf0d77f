/*
 * Resolves layout XML file paths and per-user template settings, and keeps static in-memory caches
 * of parsed layouts. View lookups (getLayout, getSystemLayout) go through USER_VIEW_CACHES, a map
 * from layout type to a map from user ID to cache element. The user ID comes from the session
 * unless the cActingUser request parameter replaces it. When a user has no usable template, a
 * shared element stored under the key "@system" is used instead. Editing lookups go through
 * USER_EDIT_CACHE, which keeps one temporary layout per user. A cached element is reused until the
 * file name or layout type it was built for changes.
 */
package mellevex.layout.cache;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.validator.Validator;
import mellevex.util.IMProperties;
import mellevex.util.Syslog;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LayoutCache {
	/**
	 * Holds at most one editing element per user ID; asking for a different layout type replaces
	 * that entry rather than adding a second one.
	 */
	private static Map<String,LayoutCacheElement> USER_EDIT_CACHE =
			  Collections.synchronizedMap(new HashMap<String,LayoutCacheElement>());
	private static Map<String,Map<String,LayoutCacheElement>> USER_VIEW_CACHES=
			  Collections.synchronizedMap(new HashMap<String,Map<String,LayoutCacheElement>>());
	protected final static boolean DEBUG = true;
	protected static Syslog m_logger = new Syslog("LayoutCache",0,IMEnv.getEnv("LOG_FACILITY"));

    protected static void DEBUG(String x) {
        m_logger.syslog(Syslog.LOG_DEBUG,x);
    }
	
	/**
	 * Built-in defaults live under CLASSES_HOME, named default_<dotless type>.xml.
	 */
	public static String getBuiltinXmlFileName(String layout_type) {
		return IMEnv.getEnv("CLASSES_HOME")+"/mellevex/layout/defaults/default_"+Validator.getDotlessLayoutType(layout_type)+".xml";
	}

	/**
	 * Creates the directory on every call if it is missing, so callers can use the returned path
	 * directly.
	 */
	public static String getXmlDir(String layout_type) {
		String out=IMEnv.getEnv("LAYOUT_TEMPLATE")+"/"+LayoutPart.getShortLayoutType(layout_type);
		new File(out).mkdirs();
		return out;
	}
	
	public static String getXmlFileName(String layout_type,String s) {
		String out;
		if (!s.endsWith(".xml")) {
			s=s+".xml";
		}
		out=getXmlDir(layout_type);
		// ".xml" has already been appended, so the check runs on the final name; for example
		// "../x" becomes "../x.xml", normalizes to a path above the base and throws
		// IllegalArgumentException, as does a name that resolves to the directory itself.
		Path base=Paths.get(out).toAbsolutePath().normalize();
		Path target=base.resolve(s).normalize();
		if (target.equals(base) || !target.startsWith(base)) {
			throw new IllegalArgumentException("Invalid layout name: "+s);
		}
		// Returns the unnormalized directory joined with the name, not the normalized path used
		// for the check.
		return out+"/"+s;
	}
	public static String getUserTmpLayoutXmlName(String layout_type,String regID) {
		return IMEnv.getEnv("USERS_DATA")+"/"+regID+"/"+LayoutPart.getShortLayoutType(layout_type)+"_layout_tmp.xml";
	}
	/**
	 * Reads the user's chosen template name from their settings.cfg; the "report" type uses the
	 * plain key "template" and other types use "<dotless type>_template". The setter and clear
	 * methods below build the same keys, so all three stay in step.
	 */
	public static String getUserLayoutXmlName(String layout_type,String regID) {
		String key;
		if ("report".equals(layout_type)) {
			key="template";
		} else {
			key=Validator.getDotlessLayoutType(layout_type)+"_template";
		}
		return IMProperties.readValueFromFile(IMEnv.getEnv("USERS_DATA")+"/"+regID+"/settings.cfg",key);
	}

	public static void setUserLayoutXmlName(String layout_type,String regID,String value) {
		String key;
		if ("report".equals(layout_type)) {
			key="template";
		} else {
			key=Validator.getDotlessLayoutType(layout_type)+"_template";
		}
		IMProperties.setValueInFile(IMEnv.getEnv("USERS_DATA")+"/"+regID+"/settings.cfg", key,value);
	}
	public static void clearUserLayoutXmlName(String layout_type,String regID) {
		String key;
		if ("report".equals(layout_type)) {
			key="template";
		} else {
			key=Validator.getDotlessLayoutType(layout_type)+"_template";
		}
		IMProperties.removeValueFromFile(IMEnv.getEnv("USERS_DATA")+"/"+regID+"/settings.cfg", key);
	}


	public static LayoutRoot getSystemReport(IMSession is) throws Exception {
		return getSystemLayout(is,"report");
	}
	
	/**
	 * Returns a named layout for the effective user, loading and caching it. The entry shares its
	 * per-user slot with getSystemLayout, so loading a file here replaces that user's cached
	 * default for the same type, and the reverse.
	 */
	public static LayoutRoot getLayout(IMSession is,String xml_type,String xml_file) throws Exception {
		String regID=is.regID;
		if (is.request!=null) {
			String cActingUser=is.request.getParameter("cActingUser");
			if (cActingUser!=null && cActingUser.length()>0) {
				regID=cActingUser;
			}
		}
		// The name is validated before the existence check, so an unsafe name fails with
		// IllegalArgumentException rather than the missing-layout error.
		String xmlName=getXmlFileName(xml_type,xml_file);
		if (USER_VIEW_CACHES.get(xml_type)==null) {
			USER_VIEW_CACHES.putIfAbsent(xml_type,Collections.synchronizedMap(new HashMap<String,LayoutCacheElement>()));
		}
		// A null name and a file that is not on disk both throw; only the second case is logged.
		if (xml_file==null || !(new File(xmlName).exists())) {
			if (xml_file!=null) {
				DEBUG("File "+xmlName+" does not exist!");
			}
			throw new RuntimeException("The layout "+xml_file+" does not exist.");
		}
		// See if the layout is in the cache...
		UserLayoutCacheElement cacheElement=(UserLayoutCacheElement)USER_VIEW_CACHES.get(xml_type).get(regID);
		// The cached element is reused only if it was built from the same resolved file name.
		if (cacheElement==null || !xmlName.equals(cacheElement.getFileName()) ) {
			// Either the entry was not found; or it was and it corresponds to a different file.
			cacheElement=new UserLayoutCacheElement(xml_type,xml_file,true);
			USER_VIEW_CACHES.get(xml_type).put(regID,cacheElement);
		}
		return (cacheElement.getContent());
	}

	public static LayoutRoot getSystemLayout(IMSession is,String xml_type) throws Exception {
		String regID=is.regID;
		if (is.request!=null) {
			String cActingUser=is.request.getParameter("cActingUser");
			if (cActingUser!=null && cActingUser.length()>0) {
				regID=cActingUser;
			}
		}
		String userDefault=getUserLayoutXmlName(xml_type,regID);
        String cTemplate = is.request!=null ? is.request.getParameter("cTemplate") : null;
        String cPreview = is.request!=null ? is.request.getParameter("cPreview") : null;
		DEBUG("userDefault:"+userDefault+" cTemplate:"+cTemplate+" cPreview:"+cPreview);
        if (cTemplate!=null && cTemplate.length()>0) {
            userDefault=cTemplate;
        }
		// Validation happens before the preview check, so an unsafe cTemplate value throws even
		// when a preview is requested.
		String xmlName=getXmlFileName(xml_type,userDefault);
		LayoutRoot out;
		// The preview reads the edit cache under the session's own ID, not the acting user, and
		// skips the error-message check below.
		if ("true".equals(cPreview)) {
			return getUserTempLayout(xml_type,is);
		}
		if (USER_VIEW_CACHES.get(xml_type)==null) {
			USER_VIEW_CACHES.putIfAbsent(xml_type,Collections.synchronizedMap(new HashMap<String,LayoutCacheElement>()));
		}
		if (userDefault==null || !(new File(xmlName).exists())) {
			if (userDefault!=null) {
				DEBUG("File "+xmlName+" does not exist!");
			}
			// The "@system" element is built once per type and shared by every user without a
			// usable template.
			if (!USER_VIEW_CACHES.get(xml_type).containsKey("@system")) {
				USER_VIEW_CACHES.get(xml_type).putIfAbsent("@system",new SystemLayoutCacheElement(xml_type));
			}
			out=USER_VIEW_CACHES.get(xml_type).get("@system").getContent();
		} else {
			// See if the layout is in the cache...
			UserLayoutCacheElement cacheElement=(UserLayoutCacheElement)USER_VIEW_CACHES.get(xml_type).get(regID);
			if (cacheElement==null || !xmlName.equals(cacheElement.getFileName()) ) {
				// Either the entry was not found; or it was and it corresponds to a different file.
				cacheElement=new UserLayoutCacheElement(xml_type,userDefault,true);
				USER_VIEW_CACHES.get(xml_type).put(regID,cacheElement);
			}
			out=cacheElement.getContent();
		}
		// Runs on both the shared-default path and the per-user path before returning.
		out.checkErrorMessages();
		return out;
	}

	/**
	 * Returns null when the user has no editing layout cached.
	 */
	public static String getCurrentTempLayoutType(String regID) {
		LayoutCacheElement lce=USER_EDIT_CACHE.get(regID);
		if (lce==null) {
			return null;
		}
		return lce.getLayoutType();
	}
	/**
	 * Compares the cached type with the short form of xml_type, so any spelling that shortens to
	 * the same type reuses the element.
	 */
	public static LayoutRoot getUserTempLayout(String xml_type,IMSession is) throws Exception {
		String regID=is.regID;

		LayoutCacheElement cacheElement=USER_EDIT_CACHE.get(regID);
		if (cacheElement==null || !cacheElement.getLayoutType().equals(LayoutPart.getShortLayoutType(xml_type))) {
			// Either the entry was not found; or it was and it corresponds to a different layout type.
			cacheElement=new UserLayoutCacheElement(LayoutPart.getShortLayoutType(xml_type),is,false);
			USER_EDIT_CACHE.put(regID,cacheElement);
		}
		return cacheElement.getContent();
	}
	

	/**
	 * Unlike getUserTempLayout, this compares the cached type with xml_type exactly as passed, and
	 * a matching element is refreshed in place through update() instead of being replaced.
	 */
	public static void forceUpdateTempLayout(String xml_type,IMSession is) throws Exception {
		String regID=is.regID;
		LayoutCacheElement cacheElement=USER_EDIT_CACHE.get(regID);
		if (cacheElement==null || !cacheElement.getLayoutType().equals(xml_type)) {
			cacheElement=new UserLayoutCacheElement(xml_type,is,false);
			USER_EDIT_CACHE.put(regID,cacheElement);
		} else {
			// In-situ update of the cached element
			cacheElement.update();
		}
	}
}
