/* The functions that the HTML written by the code's Java calls (UiUtil, DynamicTree, StaticTree); the layout loads this file. */

// UiUtil.generateUserPickerLink: the user picker opens in a window of its own
function NewWindow(url, name, width, height, scroll) {
  var w = window.open(url, name, 'width=' + width + ',height=' + height + ',scrollbars=' + scroll + ',resizable=yes');
  if (w) w.focus();
  return false;
}
