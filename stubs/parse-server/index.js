// Local stand-in of the app's Parse backend: the real parse-server on a local PostgreSQL, with the
// app's cloud functions (cloud/main.js). Started by ../servers.sh; uploaded files go to ./files of
// the working directory. Settings: PARSE_PORT, DATABASE_URI, PARSE_PUBLIC_URL, NOTIFY_RATE (main.js).
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = Number(process.env.PARSE_PORT || 1337);
const serverURL = `http://127.0.0.1:${port}/parse`;
const server = new ParseServer({
  databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:5433/peekeasy',
  cloud: __dirname + '/cloud/main.js',
  appId: 'peekeasy-local',
  clientKey: 'peekeasy-local-client',
  masterKey: 'peekeasy-local-master',
  serverURL,
  publicServerURL: process.env.PARSE_PUBLIC_URL || `http://localhost:${port}/parse`,
  allowClientClassCreation: true,
  enforcePrivateUsers: false, // the app reads other users (profiles, publishers, follows)
  filesAdapter: new FSFilesAdapter(),
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
});

server.start().then(() => {
  const app = express();
  app.use('/parse', server.app);
  app.listen(port, '127.0.0.1', () => console.log(`parse-server on ${serverURL}/`));
}, (e) => { console.error(e); process.exit(1); });
