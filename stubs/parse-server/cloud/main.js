// Cloud code of the local stand-in of the app's Parse backend: the five functions the app calls
// (incrementUserKey, getUserSubscription, getUserBalanceById, getBillingPreview, notifyContent)
// and the Transaction beforeSave, which keeps the credit a pack brought when it was saved (the app
// empties a consumed pack's "points"). NOTIFY_RATE (env, default 0.05) is the price of one notification.
const RATE = Number(process.env.NOTIFY_RATE || 0.05);
const M = { useMasterKey: true };
const user = (id) => Parse.User.createWithoutData(String(id));
const round = (x) => Math.round(x * 1e6) / 1e6;

Parse.Cloud.beforeSave('Transaction', (req) => {
  if (!req.original) req.object.set({ is_active: true, credit: req.object.get('points') });
});

Parse.Cloud.define('incrementUserKey', async ({ params: p }) => {
  if (!p.userId || typeof p.key !== 'string') throw new Parse.Error(141, 'userId and key are required');
  const u = user(p.userId);
  u.increment(p.key, Number(p.value) || 0);
  await u.save(null, M);
  return u.get(p.key);
});

Parse.Cloud.define('getUserSubscription', async ({ params: p }) => {
  const q = new Parse.Query('Transaction').equalTo('userId', user(p.userId))
    .equalTo('txType', 'subs').equalTo('is_active', true).descending('createdAt');
  if (p.platform) q.equalTo('platform', p.platform);
  return (await q.first(M)) || null;
});

Parse.Cloud.define('getUserBalanceById', async ({ params: p }) => {
  const txs = await new Parse.Query('Transaction').equalTo('userId', user(p.userId))
    .equalTo('txType', 'inapp').findAll(M);
  const sent = await new Parse.Query('UserNotification').equalTo('sender', user(p.userId)).findAll(M);
  const credit = txs.reduce((s, t) => s + (Number(t.get('credit')) || 0), 0);
  const spent = sent.reduce((s, n) => s + (Number(n.get('points')) || 0), 0);
  return { total_credit: round(credit), total_balance: round(credit - spent), total_notifications: sent.length };
});

// Receivers of a notification about content p.contentId sent by p.userId to p.target.
async function receivers(p) {
  const sender = user(p.userId);
  const content = p.contentId ? await new Parse.Query('Contents').get(p.contentId, M) : null;
  const ids = new Set();
  if (p.target === 'POST_LIKES') {
    const mine = new Parse.Query('Contents').equalTo('publisher', sender);
    const likes = await Parse.Query.or(new Parse.Query('Like').matchesQuery('content', mine),
      new Parse.Query('Like').equalTo('userContent', sender)).findAll(M);
    likes.forEach((l) => l.get('user') && ids.add(l.get('user').id));
  } else if (p.target === 'FOLLOWERS') {
    const follows = await new Parse.Query('Follow').equalTo('user', sender).findAll(M);
    follows.forEach((f) => f.get('follower') && ids.add(f.get('follower').id));
  } else if ((p.target === 'LOCATION' || p.target === 'HASHTAGLOCATION') && content && content.get('location')) {
    const point = content.get('location');
    const tags = (content.get('hashtags') || []).map((t) => String(t).toLowerCase());
    const locs = await new Parse.Query('Locations').exists('location').findAll(M);
    for (const l of locs) {
      if (!l.get('userId') || l.get('location').kilometersTo(point) * 1000 > Number(l.get('range'))) continue;
      if (p.target === 'HASHTAGLOCATION' && !(l.get('hashtags') || []).some((t) => tags.includes(String(t).toLowerCase()))) continue;
      ids.add(l.get('userId'));
    }
  }
  ids.delete(String(p.userId));
  return { content, ids: [...ids] };
}

Parse.Cloud.define('getBillingPreview', async ({ params: p }) => {
  const { ids } = await receivers(p);
  return { total_billing: round(ids.length * RATE), rate: RATE, total_messages: ids.length, channels: ids };
});

Parse.Cloud.define('notifyContent', async ({ params: p }) => {
  const { content, ids } = await receivers(p);
  const sender = await user(p.userId).fetch(M);
  const notes = ids.map((id) => new Parse.Object('UserNotification', {
    sender: user(p.userId), receiver: user(id),
    title: (content && content.get('name')) || '',
    body: (content && content.get('description')) || '',
    platform: p.platform || 'android',
    triggerType: String(p.target || ''),
    senderUsername: sender.get('userUsername') || sender.get('username') || '',
    contentId: p.contentId || '',
    seen: false, is_sent: true, points: RATE,
  }));
  return Parse.Object.saveAll(notes, M);
});
