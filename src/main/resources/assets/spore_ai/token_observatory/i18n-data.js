// The page's labels.
window.SPORE_TOKEN_LABELS = {
  title: "Token usage",
  time: "Time",
  route: "Route",
  purpose: "Purpose",
  input: "Input",
  output: "Output",
  hit: "Cache hit",
  miss: "Cache miss",
  mind: "Mind",
  total: "Total"
};
