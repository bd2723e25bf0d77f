/*
 * Renders the listen-dictation button: a link to the addendum's sound reference when one exists, a
 * disabled button when it is null, and only a non-breaking space in printfriendly mode.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Button;

/**
 * This class represents the listen dictation - button in report pane
 */
public class DictationButtonMacro extends ButtonMacro
{
	private static final FieldPointer SOUNDREFERENCE = new FieldPointer("addendum", "soundreference");
	
	public DictationButtonMacro(LayoutPart part) {
		super(part);
	}
	public void init() throws IMException {}
	
	public String getHtml(String indent, String purpose, LayoutDataSource lds, String param) {
		if (purpose.equals("printfriendly")) {
			return "&nbsp;";
		}
		String soundReference = lds.getValue(SOUNDREFERENCE);
		// Only null selects the disabled ListenDictation.d button; an empty reference still
		// produces a link with an empty href.
		if (soundReference != null)
			return "<A HREF=\""+ soundReference + "\" onMouseOver=\"window.status='Listen Dictation'; return true\">" + Button.getJsButton(lds.getSession(), "ListenDictation", "") + "</a>";
		else
			return Button.getJsButton(lds.getSession(), "ListenDictation.d", "");
	}

	public void checkProperties() throws IMException {}
}
