package mellevex.layout.validator;

/**
 * No-op validator: every value is null, error handling returns true and nothing is warned or
 * logged.
 */
public class DefaultValidator extends Validator{
	public DefaultValidator(){
	}

	public String getValue(String s){
    return null;
	}

	protected void preValidate(){
	}	


	protected boolean doErrors(mellevex.imsession.IMSession session,mellevex.layout.datasource.LayoutDataSource dataSource,mellevex.layout.validator.MessageList list,String s){
    // Returns true without adding any messages.
    return true;
	}

	protected void doWarnings(mellevex.imsession.IMSession session,mellevex.layout.datasource.LayoutDataSource dataSource,mellevex.layout.validator.MessageList list,String s,String aaa){
  }

	protected void noWarnings(mellevex.imsession.IMSession session,mellevex.layout.datasource.LayoutDataSource dataSource,String s){
  }

	protected void makeLogs(mellevex.imsession.IMSession session,mellevex.layout.datasource.LayoutDataSource dataSource,mellevex.layout.validator.MessageList list,String s,String aaa){
  }

	protected void validate(){
	}
}
