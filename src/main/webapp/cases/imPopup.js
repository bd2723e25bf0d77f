// Popup windows of the pages.

// Opens url in the window called name (a new one if there is none) of the given size, and brings it to the front.
function IMpopup(url, name, width, height) {
  var w = window.open(url, name, 'width=' + width + ',height=' + height + ',resizable=yes,scrollbars=yes');
  if (w) w.focus();
  return w;
}
