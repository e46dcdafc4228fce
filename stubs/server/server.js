// Stand-in for the Raldalix server, which can't be had here: a small Node.js server with no
// packages and in-memory state, serving the routes that RaldalixApiClient calls. No model runs
// here, so reply suggestions are composed from the chat by plain rules.
// Start: node stubs/server/server.js
// Settings (environment): RALDALIX_HOST (127.0.0.1), RALDALIX_PORT (4000), RALDALIX_APK (path of
// the APK it serves), RALDALIX_APK_VERSION_CODE, RALDALIX_APK_VERSION_NAME, RALDALIX_ADMIN_USER,
// RALDALIX_ADMIN_PASSWORD (the admin account, made at start when both are set).
'use strict';
const http = require('http');
const fs = require('fs');
const zlib = require('zlib');
const crypto = require('crypto');

const env = process.env;
const host = env.RALDALIX_HOST || '127.0.0.1';
const port = Number(env.RALDALIX_PORT || 4000);
const ownUrl = `http://${host}:${port}`;

const users = new Map(); // id -> user
const tokens = new Map(); // token -> user id
const chats = new Map(); // user id + '\n' + contact -> messages
const events = new Map(); // suggestion event id -> { userId, contactName, inserts }

class HttpError extends Error {
  constructor(status, message) { super(message); this.status = status; }
}

const hash = (password, salt) => crypto.scryptSync(password, salt, 32).toString('hex');

function createUser(username, password, isAdmin = false) {
  if (!username || !password) throw new HttpError(400, 'Username and password are required');
  if (findUser(username)) throw new HttpError(409, 'Username is taken');
  const salt = crypto.randomBytes(8).toString('hex');
  const user = {
    id: crypto.randomUUID(), username, displayName: username, role: isAdmin ? 'admin' : 'user', isAdmin,
    planTier: 'free', privacyConsentAt: null, salt, hash: hash(password, salt),
  };
  users.set(user.id, user);
  return user;
}

const findUser = (username) => [...users.values()].find((u) => u.username.toLowerCase() === username.toLowerCase());

function profile(user) {
  const { salt, hash: _, ...shown } = user;
  return shown;
}

function issue(user) {
  const token = crypto.randomBytes(24).toString('hex');
  tokens.set(token, user.id);
  return { token, user: profile(user) };
}

function authed(req) {
  const token = (req.headers.authorization || '').replace(/^Bearer\s+/i, '');
  const user = users.get(tokens.get(token));
  if (!user) throw new HttpError(401, 'Sign in first');
  return user;
}

function apkInfo() {
  const stat = env.RALDALIX_APK && fs.existsSync(env.RALDALIX_APK) ? fs.statSync(env.RALDALIX_APK) : null;
  return {
    apkReady: !!stat, apkSizeBytes: stat ? stat.size : 0, apkUpdatedAt: stat ? stat.mtime.toISOString() : null,
    apkBuildTimestamp: stat ? Math.round(stat.mtimeMs) : 0, apkVersionCode: Number(env.RALDALIX_APK_VERSION_CODE || 1),
    apkVersionName: env.RALDALIX_APK_VERSION_NAME || '1.0.0',
  };
}

/** Keeps the contact's messages without repeats; returns how many were new. */
function keepMessages(user, contactName, messages) {
  const key = `${user.id}\n${contactName}`;
  const kept = chats.get(key) || [];
  const seen = new Set(kept.map((m) => JSON.stringify(m)));
  let added = 0;
  for (const m of messages) {
    const msg = {
      direction: m.direction === 'outgoing' ? 'outgoing' : 'incoming', senderName: String(m.senderName || ''),
      content: String(m.content || ''), timestampLabel: String(m.timestampLabel || ''),
    };
    const id = JSON.stringify(msg);
    if (!msg.content || seen.has(id)) continue;
    seen.add(id);
    kept.push(msg);
    added++;
  }
  chats.set(key, kept);
  return { added, total: kept.length };
}

/** The name and text of the first .txt file in a zip archive, read from its central directory. */
function txtFromZip(buf) {
  let end = buf.length - 22;
  while (end >= 0 && buf.readUInt32LE(end) !== 0x06054b50) end--;
  if (end < 0) throw new HttpError(400, 'Not a zip archive');
  let at = buf.readUInt32LE(end + 16);
  for (let i = buf.readUInt16LE(end + 10); i > 0; i--) {
    const method = buf.readUInt16LE(at + 10);
    const size = buf.readUInt32LE(at + 20);
    const nameLen = buf.readUInt16LE(at + 28);
    const name = buf.toString('utf8', at + 46, at + 46 + nameLen);
    const local = buf.readUInt32LE(at + 42);
    at += 46 + nameLen + buf.readUInt16LE(at + 30) + buf.readUInt16LE(at + 32);
    if (!name.toLowerCase().endsWith('.txt')) continue;
    const start = local + 30 + buf.readUInt16LE(local + 26) + buf.readUInt16LE(local + 28);
    const data = buf.subarray(start, start + size);
    return { name, text: (method === 8 ? zlib.inflateRawSync(data) : data).toString('utf8') };
  }
  throw new HttpError(400, 'No chat .txt in the zip');
}

const LINE = /^\[?(\d{1,2}\/\d{1,2}\/\d{2,4}),?\s+(\d{1,2}:\d{2}(?::\d{2})?(?:\s?[AaPp]\.?[Mm]\.?)?)\]?\s+(?:-\s+)?([^:]+):\s(.*)$/;

function parseExport(text) {
  const parsed = [];
  for (const line of text.replace(/\r/g, '').split('\n')) {
    const m = LINE.exec(line.replace(/^\u200e/, ''));
    if (m) parsed.push({ sender: m[3].trim(), content: m[4], timestampLabel: `${m[1]} ${m[2]}` });
    else if (parsed.length && line.trim()) parsed[parsed.length - 1].content += `\n${line}`;
  }
  return parsed;
}

const chatName = (s) => String(s || '').replace(/\.(txt|zip)$/i, '').replace(/^WhatsApp Chat (with|-)\s*/i, '').trim();

const TONES = [['warm', 'playful', 'curious'], ['direct', 'supportive', 'witty'], ['calm', 'flirty', 'thoughtful']];
const REPLIES = {
  warm: (last, name) => `Aw ${name}, that means a lot. Tell me more about "${last}"?`,
  playful: (last) => `Okay okay, "${last}"… you're not getting off that easy 😄`,
  curious: (last) => `Wait, what made you say "${last}"?`,
  direct: (last) => `Got it. About "${last}": what do you want to do next?`,
  supportive: (last, name) => `I'm here for you, ${name}. However it goes with "${last}", we'll sort it out.`,
  witty: (last) => `"${last}" — bold words for a weekday.`,
  calm: (last) => `No rush. I read "${last}" and I'm thinking it over.`,
  flirty: (last, name) => `You saying "${last}" just made my day, ${name} 😉`,
  thoughtful: (last) => `I've been thinking about "${last}". Can we talk about it properly later?`,
};

function analyse(messages) {
  const incoming = messages.filter((m) => m.direction !== 'outgoing');
  const last = (incoming[incoming.length - 1] || messages[messages.length - 1]).content;
  const avg = incoming.reduce((n, m) => n + m.content.length, 0) / Math.max(incoming.length, 1);
  const score = Math.max(0, Math.min(100, Math.round(100 - avg * 3)));
  const question = last.includes('?');
  return {
    last,
    analysis: {
      detected_tone: question ? 'curious' : last.includes('!') ? 'excited' : score >= 70 ? 'dry' : 'neutral',
      dryness_score: score, dryness_level: score >= 70 ? 'high' : score >= 40 ? 'medium' : 'low',
      possible_intent: question ? 'asking a question' : /\b(tonight|tomorrow|later|meet|plan)\b/i.test(last) ? 'making plans' : 'sharing',
      revival_angle: score >= 70 ? 'ask about something they care about' : 'keep the thread going',
      follow_up_questions: [`What did you mean by "${last}"?`, 'How has your day been?'],
    },
  };
}

const routes = {
  'GET /api/system/info': () => ({ lanUrls: [ownUrl], primaryLanUrl: ownUrl, ...apkInfo(), cloudflaredAvailable: false, tunnelRunning: false }),
  'POST /api/auth/register': (req, body) => issue(createUser(String(body.username || '').trim(), String(body.password || ''))),
  'POST /api/auth/login': (req, body) => {
    const user = findUser(String(body.username || '').trim());
    if (!body.username || !body.password) throw new HttpError(400, 'Username and password are required');
    if (!user || user.hash !== hash(String(body.password), user.salt)) throw new HttpError(401, 'Wrong username or password');
    return issue(user);
  },
  'GET /api/auth/me': (req) => ({ user: profile(authed(req)) }),
  'POST /api/auth/consent': (req) => {
    const user = authed(req);
    user.privacyConsentAt = new Date().toISOString();
    return { user: profile(user) };
  },
  'PATCH /api/auth/admin/credentials': (req, body) => {
    const user = authed(req);
    if (!user.isAdmin) throw new HttpError(403, 'Admins only');
    if (hash(String(body.currentPassword || ''), user.salt) !== user.hash) throw new HttpError(401, 'Current password is wrong');
    const newName = String(body.newUsername || '').trim();
    if (newName && newName !== user.username) {
      if (findUser(newName)) throw new HttpError(409, 'Username is taken');
      user.username = user.displayName = newName;
    }
    if (body.newPassword) user.hash = hash(String(body.newPassword), user.salt);
    return issue(user);
  },
  'DELETE /api/auth/account': (req) => {
    const user = authed(req);
    users.delete(user.id);
    for (const [token, id] of tokens) if (id === user.id) tokens.delete(token);
    for (const key of chats.keys()) if (key.startsWith(`${user.id}\n`)) chats.delete(key);
    for (const [id, event] of events) if (event.userId === user.id) events.delete(id);
    return { ok: true };
  },
  'POST /api/raldalix/sync-screen': (req, body) => {
    const contactName = String(body.contactName || 'WhatsApp Chat');
    return { synced: true, contactName, totalCount: keepMessages(authed(req), contactName, body.messages || []).total };
  },
  'POST /api/raldalix/import-chat': (req, body) => {
    const user = authed(req);
    const file = body.base64Zip ? txtFromZip(Buffer.from(body.base64Zip, 'base64')) : { name: body.filename, text: String(body.rawText || '') };
    const parsed = parseExport(file.text);
    if (!parsed.length) throw new HttpError(400, 'No chat messages found in the export');
    const contactName = chatName(body.contactName) || chatName(file.name) || parsed[0].sender;
    const kept = keepMessages(user, contactName, parsed.map((m) => ({
      direction: m.sender === contactName ? 'incoming' : 'outgoing', senderName: m.sender, content: m.content, timestampLabel: m.timestampLabel,
    })));
    return { imported: true, contactName, parsedCount: parsed.length, insertedCount: kept.added, totalCount: kept.total };
  },
  'POST /api/raldalix/suggest-direct': (req, body) => {
    const user = authed(req);
    const messages = (body.messages || []).filter((m) => m && m.content);
    if (!messages.length) throw new HttpError(400, 'No messages to reply to');
    const batchIndex = ((Number(body.batchIndex) || 0) % TONES.length + TONES.length) % TONES.length;
    const contactName = String(body.contactName || 'WhatsApp Chat');
    const name = contactName.split(/\s+/)[0];
    const { last, analysis } = analyse(messages);
    const eventId = crypto.randomUUID();
    events.set(eventId, { userId: user.id, contactName, inserts: [] });
    return {
      eventId,
      suggestions: TONES[batchIndex].map((toneId) => ({ text: REPLIES[toneId](last, name), vibe: toneId, toneId, why: `A ${toneId} answer to their last message` })),
      analysis,
      autoMeta: {
        batchIndex, activeBatchSlot: batchIndex, totalBatches: TONES.length,
        detectedMode: messages[messages.length - 1].direction === 'outgoing' ? 'revive' : 'reply',
        detectedRelationship: body.isGroup ? 'group' : 'friend', detectedLanguage: 'en',
      },
      analyzedMessageCount: messages.length, provider: 'stand-in', model: 'rules',
    };
  },
  'POST /api/raldalix/track-insert': (req, body) => {
    const user = authed(req);
    const event = events.get(String(body.suggestionEventId || ''));
    if (!event || event.userId !== user.id) throw new HttpError(404, 'Unknown suggestion event');
    const id = crypto.randomUUID();
    event.inserts.push({ id, mode: body.mode, toneId: body.toneId, outcome: body.outcome, at: new Date().toISOString() });
    return { ok: true, id };
  },
};

function send(res, status, body) {
  const text = JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
}

const server = http.createServer((req, res) => {
  const path = req.url.split('?')[0];
  if (req.method === 'GET' && path === '/api/system/apk') {
    const info = apkInfo();
    if (!info.apkReady) return send(res, 404, { error: 'No APK on this server' });
    res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive', 'Content-Length': info.apkSizeBytes });
    return fs.createReadStream(env.RALDALIX_APK).pipe(res);
  }
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const route = routes[`${req.method} ${path}`];
    if (!route) return send(res, 404, { error: `No route ${req.method} ${path}` });
    try {
      const raw = Buffer.concat(chunks).toString('utf8');
      const body = raw ? JSON.parse(raw) : {};
      send(res, req.method === 'POST' && path === '/api/auth/register' ? 201 : 200, route(req, body));
    } catch (e) {
      if (e instanceof SyntaxError) return send(res, 400, { error: 'Body is not JSON' });
      send(res, e.status || 500, { error: e.message });
    }
  });
});

if (env.RALDALIX_ADMIN_USER && env.RALDALIX_ADMIN_PASSWORD) createUser(env.RALDALIX_ADMIN_USER, env.RALDALIX_ADMIN_PASSWORD, true);
server.listen(port, host, () => console.log(`Raldalix stand-in server on ${ownUrl}`));
