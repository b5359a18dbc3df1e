// A label by its key; the key itself when there is none.
function t(key) {
  return window.SPORE_TOKEN_LABELS[key] || key;
}
