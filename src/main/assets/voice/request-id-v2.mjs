// Ids for the native request bridge and for this page's voice connection.
let last = 0;

export function nextRequestId() {
  last = last >= 2147483647 ? 1 : last + 1;
  return last;
}

export function newClientId() {
  const bytes = new Uint8Array(16);
  crypto.getRandomValues(bytes);
  return Array.from(bytes, value => value.toString(16).padStart(2, '0')).join('');
}
