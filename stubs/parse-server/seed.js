// Seed data of the local stand-in of the app's Parse backend: the HashtagCategories and Hashtag rows
// the app reads and never creates (CentralController.reloadHashtags), and the columns the app
// queries on (on PostgreSQL a query on a column no row has written yet fails instead of matching
// nothing). Adds only what is missing, so it can run at every start. Run by ../servers.sh.
const url = process.env.PARSE_URL || 'http://localhost:1337/parse';
const headers = { 'X-Parse-Application-Id': 'peekeasy-local', 'X-Parse-Master-Key': 'peekeasy-local-master', 'Content-Type': 'application/json' };
const CATEGORIES = [ // [name, order, hashtags]; order 1 holds the themes
  ['Temi', 1, ['Musica', 'Arte', 'Cinema', 'Teatro', 'Moda']],
  ['Cibo', 2, ['Pizza', 'Vino', 'Gelato', 'Aperitivo']],
  ['Sport', 3, ['Calcio', 'Ciclismo']],
  ['Brand', 4, ['PastificioRossi', 'CaffeBianchi']],
];
const U = 'Pointer:_User', C = 'Pointer:Contents';
const SCHEMA = {
  _User: { isEntity: 'Boolean', userUsername: 'String', searchUsername: 'String', name: 'String' },
  Contents: { publisher: U, type: 'String', name: 'String', description: 'String', searchString: 'String', priority: 'Number', hashtags: 'Array', location: 'GeoPoint' },
  Like: { user: U, content: C, userContent: U },
  Repost: { user: U, content: C, userContent: U },
  Follow: { user: U, follower: U },
  LockedUsers: { user: U, lockedUser: U },
  Agenda: { user: U, content: C },
  Locations: { userId: 'String', name: 'String', location: 'GeoPoint', range: 'Number', hashtags: 'Array' },
  Transaction: { userId: U, txType: 'String', platform: 'String', is_active: 'Boolean', points: 'Number', purchaseToken: 'String' },
  UserNotification: { sender: U, receiver: U, seen: 'Boolean', platform: 'String', points: 'Number' },
  HashtagCategories: { name: 'String', order: 'Number' },
  Hashtag: { name: 'String', order: 'Number', category: 'Pointer:HashtagCategories' },
};

async function call(method, path, body) {
  const r = await fetch(url + path, { method, headers, body: body && JSON.stringify(body) });
  if (!r.ok) throw new Error(`${method} ${path}: ${r.status} ${await r.text()}`);
  return r.json();
}
const all = async (cls) => (await call('GET', `/classes/${cls}?limit=10000`)).results;

(async () => {
  const schemas = (await call('GET', '/schemas')).results;
  for (const [className, spec] of Object.entries(SCHEMA)) {
    const have = (schemas.find((c) => c.className === className) || {}).fields;
    const fields = {};
    for (const [k, t] of Object.entries(spec)) {
      const [type, targetClass] = t.split(':');
      if (!have || !have[k]) fields[k] = targetClass ? { type, targetClass } : { type };
    }
    if (!have || Object.keys(fields).length) await call(have ? 'PUT' : 'POST', `/schemas/${className}`, { className, fields });
  }
  const cats = await all('HashtagCategories');
  const tags = await all('Hashtag');
  let order = 0;
  for (const [name, catOrder, names] of CATEGORIES) {
    let cat = cats.find((c) => c.name === name);
    if (!cat) cat = await call('POST', '/classes/HashtagCategories', { name, order: catOrder });
    for (const tag of names) {
      order++;
      if (tags.some((t) => t.name === tag)) continue;
      await call('POST', '/classes/Hashtag', { name: tag, order, category: { __type: 'Pointer', className: 'HashtagCategories', objectId: cat.objectId } });
    }
  }
  console.log('seed: ok');
})().catch((e) => { console.error(e); process.exit(1); });
