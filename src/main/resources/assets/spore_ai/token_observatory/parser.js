// The records of the snapshot that snapshot.js assigns; none when it is missing or of another schema.
function parseSnapshot(snapshot) {
  if (!snapshot || snapshot.schema !== "sporeai-token-snapshot-v1") return [];
  return snapshot.records || [];
}
