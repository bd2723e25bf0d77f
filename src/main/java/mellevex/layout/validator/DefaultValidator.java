/*
 * A validator that does nothing: getValue returns null for every column, and doErrors returns true
 * without touching the error list. The warning, logging, preValidate and validate hooks are all
 * empty.
 */
package mellevex.layout.validator;

public class DefaultValidator extends Validator{
	public DefaultValidator(){
	}

	public String getValue(String colid){
    return null;
	}

	protected void preValidate(){
	}	


	protected boolean doErrors(mellevex.imsession.IMSession session,mellevex.layout.datasource.LayoutDataSource dataSource,MessageList errors,String layoutType){
    return true;
	}

	protected void doWarnings(mellevex.imsession.IMSession session,mellevex.layout.datasource.LayoutDataSource dataSource,MessageList warnings,String layoutType,String op){
  }

	protected void noWarnings(mellevex.imsession.IMSession session,mellevex.layout.datasource.LayoutDataSource dataSource,String layoutType){
  }

	protected void makeLogs(mellevex.imsession.IMSession session,mellevex.layout.datasource.LayoutDataSource dataSource,MessageList warnings,String layoutType,String action){
  }

	protected void validate(){
	}
}
