// Page side of NativeChannel. Each binding evaluates this file and then calls
// createGalvolorNativeFacade(window, config); config holds origin, nonce, capabilities, media, locale.
function createGalvolorNativeFacade(w, config) {
  var port = null, queue = [];
  function post(message) {
    if (port) port.postMessage(JSON.stringify(message)); else queue.push(message);
  }
  // Only the connect message that carries this binding's nonce hands over the port.
  w.addEventListener('message', function connect(event) {
    var data = event.data;
    try { if (typeof data === 'string') data = JSON.parse(data); } catch (e) { return; }
    if (!data || data.type !== 'galvolor-native-connect' || data.nonce !== config.nonce
        || !event.ports || !event.ports[0]) return;
    w.removeEventListener('message', connect);
    port = event.ports[0];
    port.onmessage = function (message) {
      var envelope;
      try { envelope = JSON.parse(message.data); } catch (e) { return; }
      if (!envelope || envelope.nonce !== config.nonce) return;
      // Events reach the page as window events, so listeners survive a new binding.
      w.dispatchEvent(new w.CustomEvent('galvolor-native-message', { detail: envelope }));
    };
    while (queue.length) post(queue.shift());
  });
  var facade = {
    origin: config.origin,
    locale: config.locale,
    capabilities: config.capabilities || {},
    media: config.media || [],
    // send('captureStart', {mode: 'screen_both'}): the op plus its fields, tagged with the nonce.
    send: function (op, fields) {
      var message = {};
      for (var key in fields || {}) message[key] = fields[key];
      message.op = op;
      message.nonce = config.nonce;
      post(message);
    },
    // on(function (envelope) {...}): envelope.type is the event, "media" or "captures".
    on: function (listener) {
      w.addEventListener('galvolor-native-message', function (event) { listener(event.detail); });
    }
  };
  w.GalvolorNative = facade;
  w.dispatchEvent(new w.CustomEvent('galvolor-native-ready', { detail: facade }));
  return facade;
}
