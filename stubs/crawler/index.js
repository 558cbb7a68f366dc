// Local stand-in of the app's link crawler ("share" web service, network/APIClient.kt BASE_URL).
// GET /share/<link, URL-encoded as one path segment, '+' for spaces> fetches the link and answers
// {title, image, description, lastCrawled, url, isValid} from its <title> and og: tags; a missing
// value is "", and a failed fetch gives isValid false with empty strings. Port: CRAWLER_PORT (8090).
const http = require('http');

const decode = (s) => s.replace(/&(#x?[0-9a-f]+|amp|quot|apos|lt|gt);/gi, (m, e) => {
  const named = { amp: '&', quot: '"', apos: "'", lt: '<', gt: '>' }[e.toLowerCase()];
  if (named) return named;
  return String.fromCodePoint(e[1].toLowerCase() === 'x' ? parseInt(e.slice(2), 16) : parseInt(e.slice(1), 10));
}).trim();

function meta(html) {
  const tags = {};
  for (const [tag] of html.matchAll(/<meta\b[^>]*>/gi)) {
    const a = {};
    for (const m of tag.matchAll(/([\w:-]+)\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s>]+))/g)) a[m[1].toLowerCase()] = m[2] ?? m[3] ?? m[4];
    const key = (a.property || a.name || '').toLowerCase();
    if (key && a.content !== undefined && !(key in tags)) tags[key] = decode(a.content);
  }
  return tags;
}

async function crawl(link) {
  const out = { title: '', image: '', description: '', lastCrawled: new Date().toISOString(), url: '', isValid: false };
  try {
    const r = await fetch(new URL(link), { redirect: 'follow', signal: AbortSignal.timeout(8000), headers: { 'User-Agent': 'Mozilla/5.0 (peekeasy-crawler)' } });
    if (!r.ok) return out;
    const html = await r.text();
    const m = meta(html);
    const title = /<title[^>]*>([\s\S]*?)<\/title>/i.exec(html);
    return Object.assign(out, {
      title: m['og:title'] || (title ? decode(title[1]) : ''),
      image: m['og:image'] ? new URL(m['og:image'], r.url).href : '',
      description: m['og:description'] || m.description || '',
      url: r.url || link,
      isValid: true,
    });
  } catch (e) {
    console.error(`crawl ${link}: ${e.message}`);
  }
  return out;
}

http.createServer(async (req, res) => {
  const send = (code, body) => { res.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8' }); res.end(JSON.stringify(body)); };
  if (req.method !== 'GET' || !req.url.startsWith('/share/')) return send(404, { error: 'not found' });
  let link = req.url.slice('/share/'.length).replace(/\+/g, ' ');
  try { link = decodeURIComponent(link); } catch (e) { /* keep it as sent */ }
  send(200, await crawl(link.trim()));
}).listen(Number(process.env.CRAWLER_PORT || 8090), '127.0.0.1', () => console.log('crawler on http://localhost:' + (process.env.CRAWLER_PORT || 8090) + '/share/'));
