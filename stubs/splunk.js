// Stand-in for Splunk: login, server info and receiver over HTTPS. Usage: node stubs/splunk.js PORT USER PASSWORD
const fs = require('fs'), [port, user, password] = process.argv.slice(2), store = '/tmp/splunk.p12';
fs.rmSync(store, {force: true});
require('child_process').execSync(`keytool -genkeypair -keyalg RSA -dname CN=localhost -storepass changeit -keystore ${store}`);
const key = require('crypto').randomUUID();
require('https').createServer({pfx: fs.readFileSync(store), passphrase: 'changeit'}, (req, res) => {
  let body = '';
  req.on('data', data => body += data).on('end', () => {
    const url = new URL(req.url, 'https://localhost'), form = new URLSearchParams(body);
    if (url.pathname == '/services/auth/login') {
      if (form.get('username') == user && form.get('password') == password)
        return res.end(`<response><sessionKey>${key}</sessionKey></response>`);
    } else if (req.headers.authorization == 'Splunk ' + key) {
      if (url.pathname == '/services/receivers/simple') return res.end(console.log(url.search, body));
      if (url.pathname == '/services/server/info') return res.end(`<feed><entry><updated>${new Date().toISOString()}</updated>
        <content><dict><key name="version">9.0</key></dict></content></entry></feed>`);
    }
    res.writeHead(401).end();
  });
}).listen(port, () => console.log('listening on', port));
