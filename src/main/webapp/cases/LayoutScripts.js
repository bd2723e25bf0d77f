// The page functions that the HTML of the layouts (editor, view, print and approval pages) calls.

// Sets the hidden input name of form to value; creates it if the form has none.
function setHidden(form, name, value) {
  var input = form.elements[name];
  if (!input) {
    input = document.createElement('input');
    input.type = 'hidden';
    input.name = name;
    form.appendChild(input);
  }
  input.value = value;
}

// Submits form with the operation op (cOp); the typed values of the type-ahead inputs go along.
function doSubmit(form, op) {
  for (var i = 0; i < form.elements.length; i++) {
    var e = form.elements[i];
    if (e.name && e.name.indexOf('qe_') == 0) setHidden(form, e.name.substring(3), e.value);
  }
  setHidden(form, 'cOp', op);
  form.submit();
}

// Shows the form again after the field input changed (cOp Refresh): the validator derives what
// depends on it (refreshType fieldChange, refreshingField the input, refreshingRecs its record).
function doRefresh(input) {
  setHidden(input.form, 'refreshType', 'fieldChange');
  setHidden(input.form, 'refreshingField', input.name);
  setHidden(input.form, 'refreshingRecs', input.name.substring(0, input.name.lastIndexOf('_')));
  doSubmit(input.form, 'Refresh');
}

// As doSubmit, with the order id (c0ZID).
function doSubmitWithOrderID(form, op, orderID) {
  setHidden(form, 'c0ZID', orderID);
  doSubmit(form, op);
}

// Submits form into a popup window (printing): print type 'server' or 'client', the layout file,
// preview 'yes'/'no' and the printer parameters lpparams (false: none). The form then targets this page again.
function doPopupSubmit(form, op, printType, fileName, preview, lpparams) {
  var target = form.target, oldOp = form.elements['cOp'] ? form.elements['cOp'].value : '';
  setHidden(form, 'cPrintType', printType);
  setHidden(form, 'cFileName', fileName);
  setHidden(form, 'cPreview', preview);
  setHidden(form, 'lpparams', lpparams || '');
  window.open('', 'printPopup', 'width=800,height=600,resizable=yes,scrollbars=yes');
  form.target = 'printPopup';
  doSubmit(form, op);
  form.target = target;
  form.elements['cOp'].value = oldOp;
}

// Leaves the editor for url without saving.
function cancel(form, url) {
  document.location.href = url;
}

function my_getelementbyid(id) {
  return document.getElementById(id);
}

// An image button (getImage of im.js) and the status text of a link.
function getButton(name, w, h, attrs) { getImage(name, w, h, attrs); }
function ws(text) { window.status = text; }

// Type-ahead inputs: the typed value of qe_<name> goes into the hidden input <name> of the form,
// which the form posts. el is the input or its (hidden) list <name>sel; no values are looked up.
function taCopy(el, name) {
  var form = el && el.form, input = form && form.elements['qe_' + name];
  if (input) setHidden(form, name, input.value);
}
function onTAChange(event, name) { taCopy(event.target || event.srcElement, name); }
function onTAFocus(el, name) { taCopy(el, name); }
function onTABlur(el, name) { taCopy(el, name); }

// Counts the words and characters of the text area ta into the inputs wc and cc, where they exist.
function count(ta, wc, cc) {
  var words = ta.value.match(/\S+/g);
  if (wc) wc.value = words ? words.length : 0;
  if (cc) cc.value = ta.value.length;
}
function doEditChange(ta, wc, cc) { count(ta, wc, cc); }
