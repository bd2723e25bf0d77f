// The page functions that the generated HTML calls.

// Writes an image: a URL, or a button name under /art/b/; its alt text stands in for a missing one.
function getImage(src, w, h, attrs) {
  if (src.indexOf('/') < 0) src = '/art/b/' + src + '.gif';
  document.write('<img src="' + src + '"' + (w > 0 ? ' width=' + w : '') + (h > 0 ? ' height=' + h : '')
    + ' border=0 ' + (attrs || '') + '>');
}

function getInputButton(label, name, value) {
  document.write('<input type="submit" name="' + name + '" value="' + value + '" title="' + label + '">');
}

// Status texts of the header links: sort, reverse sort, filter, change filter.
function wso(name) { window.status = 'Order on ' + name; }
function wsro() { window.status = 'Reverse sort order'; }
function wsf(name) { window.status = 'Filter on ' + name; }
function wsfc(name) { window.status = 'Change filter on ' + name; }

// This page again, with its stored state (IMcontext) and the parameters args ("&name=value...").
function redirPage_Exp(args) {
  document.location.href = document.location.pathname + '?cDisposableContext=' + IMcontext + args;
}

// Asks for the filter of a column (args "cField=<colid>&cIndexTab=<table>"); an empty one drops it.
function popUpFilterWin(args) {
  var field = args.replace(/^cField=([^&]*).*$/, '$1');
  var filter = prompt('Filter on ' + field + ' (e.g. CT;MR, !CT, <searchfilter~>text</searchfilter>, 1:10, (20240101-20240131)()())', '');
  if (filter != null) redirPage_Exp('&cPage=1&qf_' + field + '=' + encodeURIComponent(filter));
}

// Keeps the save form's list name and save type in step.
function updateSavForm(kind) {
  var f = document.savForm;
  if (kind == 'name') f.savetype.value = 'new';
  else if (kind == 'type' && f.savetype.value != 'new') f.cListName.value = '';
}
