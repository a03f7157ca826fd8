// Stand-in for the payment host. It is NOT the real host: a small local replacement that runs and
// tests start so the SDK's REST calls (ApiInterface, under RaltevikPaymentConstants' API URL) and
// its Socket.IO connection (UPI results, under the socket URL) have something real to talk to.
// It keeps all its state in memory: terminals (provisioned through /stub/terminal), the keys it
// issued, card and Aadhaar accounts, and every transaction it handled. Approvals and declines are
// decided by its own rules from what each request carries (see decideCard / aepsSend).
//
// Usage: node server.js [port]   (port 0 or none = a free port). Listens on 127.0.0.1 only,
// prints one line "HOST_PORT=<n>" on stdout when ready, logs to stderr, exits when stdin closes.
'use strict';

const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');
const QRCode = require('qrcode');

// ---------------------------------------------------------------------------------------------
// State and settings

const config = {
  card_txn_limit: 100000,        // rupees; a card amount above it is declined (61)
  card_opening_balance: 50000,   // rupees; a card account first seen opens with this balance
  aeps_txn_limit: 10000,         // rupees; an AEPS amount above it is declined (61)
  aeps_opening_balance: 10000,   // rupees; an Aadhaar account first seen opens with this balance
  upi_txn_limit: 100000,         // rupees; a dynamic QR above it is refused
  upi_qr_ttl_seconds: 200,       // a pending UPI payment not acted on by then fails as expired
  declined_bins: [],             // card BIN prefixes the host refuses (62)
  password_rule: { minLength: 8, minCapitalLetters: 1, minLowerLetters: 1, minNumbers: 1, minSpecialCharacters: 1 },
  support: { phone_number: '1800-000-000', mobile_number: '1800-000-000', whatsapp_number: '1800-000-000',
             email: 'support@paygate-stand-in.invalid', website: 'https://paygate-stand-in.invalid' },
};

const terminals = new Map();    // tid -> terminal
const txns = new Map();         // transaction id -> record (TransactionModel fields + hidden meta)
const cardAccounts = new Map(); // masked PAN -> account
const aepsAccounts = new Map(); // Aadhaar number or VID -> account
const otps = new Map();         // username -> { otp, expires, attempts }
let grants = [];                // verified-OTP grants for a password change
let rrnSeq = 0;

// Which way a transaction type moves money
const CARD_KIND = {
  sales: 'debit', cash_at_pos: 'debit', purchase_with_cashback: 'debit', cash_withdrawal: 'debit',
  refund: 'credit', money_add: 'credit',
  balance_enquiry: 'enquiry', balance_update: 'enquiry', balance_enquiry_ncmc: 'enquiry',
};
const AEPS_KIND = {
  sales: 'debit', cash_withdrawal: 'debit', fund_transfer: 'debit', cash_deposit: 'credit',
  balance_enquiry: 'enquiry', mini_statement: 'enquiry',
};
const VOIDABLE = ['sales', 'cash_at_pos', 'purchase_with_cashback'];

// ---------------------------------------------------------------------------------------------
// Small helpers

const pad = (n, w = 2) => String(n).padStart(w, '0');
const paise = (v) => Math.round(Number(v || 0) * 100);
const rupees = (p) => (p / 100).toFixed(2);
const randHex = (bytes) => crypto.randomBytes(bytes).toString('hex').toUpperCase();
const randDigits = (n) => pad(crypto.randomInt(0, 10 ** n), n);
const dayKey = (d) => `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())}`;
const ddmmyyyy = (d) => `${pad(d.getDate())}/${pad(d.getMonth() + 1)}/${d.getFullYear()}`;
const hhmmss = (d) => `${pad(d.getHours())}:${pad(d.getMinutes())}:${pad(d.getSeconds())}`;
const log = (...a) => console.error('[host]', ...a);

function maskPan(pan) {
  return pan.slice(0, 6) + 'X'.repeat(Math.max(0, pan.length - 10)) + pan.slice(-4);
}

function newRrn() {
  const d = new Date();
  const julian = Math.floor((d - new Date(d.getFullYear(), 0, 0)) / 86400000);
  rrnSeq = (rrnSeq + 1) % 1000000;
  return String(d.getFullYear() % 10) + pad(julian, 3) + pad(d.getHours()) + pad(rrnSeq, 6);
}

// Two-key triple DES in ECB mode on whole 8-byte blocks (hex in, hex out)
function tdes(keyHex, dataHex) {
  const c = crypto.createCipheriv('des-ede', Buffer.from(keyHex, 'hex'), null);
  c.setAutoPadding(false);
  return Buffer.concat([c.update(Buffer.from(dataHex, 'hex')), c.final()]).toString('hex').toUpperCase();
}
const kcv = (keyHex) => tdes(keyHex, '0000000000000000').slice(0, 6);

// AEPS field decryption, the inverse of the device's AESAlgorithm.encrypt: Base64 of a 16-byte IV
// followed by AES/CBC/PKCS5 ciphertext, the key being the secret's UTF-8 bytes. null if it fails.
function aesDecrypt(b64, secret) {
  try {
    const raw = Buffer.from(b64, 'base64');
    const key = Buffer.from(secret, 'utf8');
    const d = crypto.createDecipheriv(`aes-${key.length * 8}-cbc`, key, raw.subarray(0, 16));
    return Buffer.concat([d.update(raw.subarray(16)), d.final()]).toString('utf8');
  } catch (e) {
    return null;
  }
}

// Parses the dates the SDK sends ("yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd/MM/yyyy", ISO) as local time
function parseDate(s, endOfRange) {
  if (!s) return null;
  let m = /^(\d{4})-(\d{2})-(\d{2})(?:[ T](\d{2}):(\d{2})(?::(\d{2}))?)?$/.exec(s);
  if (!m) {
    const n = /^(\d{2})[/-](\d{2})[/-](\d{4})$/.exec(s);
    if (n) m = [s, n[3], n[2], n[1]];
  }
  if (!m) {
    const d = new Date(s);
    return isNaN(d) ? null : d;
  }
  const hasTime = m[4] !== undefined;
  const d = new Date(+m[1], +m[2] - 1, +m[3], hasTime ? +m[4] : 0, hasTime ? +m[5] : 0, m[6] ? +m[6] : 0);
  if (endOfRange) d.setTime(d.getTime() + (hasTime ? (m[6] ? 999 : 59999) : 86400000 - 1));
  return d;
}

function dateRange(fromStr, toStr) {
  const from = parseDate(fromStr, false) || parseDate(dayKey(new Date()), false);
  const to = parseDate(toStr || dayKey(from), true);
  return [from, to];
}

// ---------------------------------------------------------------------------------------------
// Accounts and transaction records

function account(map, key, opening, extra) {
  if (!map.has(key)) {
    const balance = paise(opening);
    map.set(key, Object.assign({ balance, ledger: [{ at: new Date(), delta: balance, narration: 'OPENING BALANCE', balance }] }, extra));
  }
  return map.get(key);
}

function post(acct, delta, narration) {
  acct.balance += delta;
  acct.ledger.push({ at: new Date(), delta, narration, balance: acct.balance });
}

// Moves money for a record and remembers it so that a reversal or void can undo it
function book(rec, acct, delta, narration) {
  post(acct, delta, narration);
  rec.meta.account = acct;
  rec.meta.effect += delta;
}

function unbook(rec, narration) {
  if (rec.meta.effect) post(rec.meta.account, -rec.meta.effect, narration);
  rec.meta.effect = 0;
}

function newTxn(t, fields) {
  const now = new Date();
  const rec = Object.assign({
    _id: crypto.randomBytes(12).toString('hex'), tid: t.tid, created_at: now.toISOString(),
    status: 'pending', amount: 0, other_amount: 0, net_payment: 0, total_mdr: 0, service_fee: 0, total_tax: 0,
    merchant_incentive: 0, min_util_fee: 0, is_reversed: false, is_settled: false, is_hold: false,
    response_code: null, response_description: null, message: null, rrn: null, auth_code: null,
  }, fields);
  // Not part of the JSON: the host's own bookkeeping
  Object.defineProperty(rec, 'meta', {
    enumerable: false,
    value: { at: now, terminal: t, batch_no: t.batch_no, invoice_number: pad(++t.invoice, 6), effect: 0, account: null },
  });
  txns.set(rec._id, rec);
  return rec;
}

function approve(rec, status) {
  Object.assign(rec, { status, rrn: newRrn(), auth_code: randDigits(6), response_code: '00', response_description: 'Approved', message: 'Approved', net_payment: rec.amount });
}

function decline(rec, code, text) {
  Object.assign(rec, { status: 'failed', rrn: newRrn(), response_code: code, response_description: text, message: text });
  return [422, { error: text, message: text, response_description: text, transaction_id: rec._id, iso_data: { DE39: code } }];
}

function findTxn(t, id) {
  const rec = id ? txns.get(String(id)) : null;
  return rec && rec.tid === t.tid ? rec : null;
}

// DE54 additional amounts: account type 10, amount type 02 (available), INR, C/D, 12 digits of paise
const de54 = (balance) => `1002356${balance < 0 ? 'D' : 'C'}${pad(Math.abs(balance), 12)}`;

const refusal = (status, text, extra) => [status, Object.assign({ error: text, message: text }, extra)];
const keyExchangeRequired = () => refusal(422, 'Key exchange required', { key_exchange_required: true, response_description: 'Key Exchange Required' });

// ---------------------------------------------------------------------------------------------
// Terminal key exchange (TMK, then DUKPT IPEK/KSN). The TMK goes out encrypted under the terminal's
// transport key (TLK, registered with /stub/terminal as the device's is loaded from its own store) with
// the plain TMK's check value; the PEK and IPEK go out encrypted under that TMK. Card requests are
// accepted only once both acks came in and only with a KSN carrying the key serial issued here.

function tmk(ctx) {
  const t = ctx.t;
  if (!t.tlk) return refusal(422, 'No transport key is registered for this terminal');
  if (String(ctx.body.kin || '').toUpperCase() !== kcv(t.tlk)) return refusal(422, 'Unknown key identification number');
  const key = randHex(16);
  t.keys = { serial: ctx.body.device_serial_no, imei: ctx.body.imei_number, kin: ctx.body.kin, tmk: key, tmkAcked: false };
  t.key_exchange_completed = false;
  log(`TMK issued to ${t.tid} (KCV ${kcv(key)})`);
  return [200, { response_code: '00', message: 'TMK issued', iso_data: { DE98: '32' + tdes(t.tlk, key) + '06' + kcv(key) } }];
}

function sameDevice(t, b) {
  return t.keys && (!t.keys.serial || !b.device_serial_no || t.keys.serial === b.device_serial_no);
}

function tmkAck(ctx) {
  const t = ctx.t;
  if (!t.keys || !t.keys.tmk) return refusal(422, 'No TMK was issued to this terminal');
  if (!sameDevice(t, ctx.body)) return refusal(422, 'TMK was issued to another device');
  t.keys.tmkAcked = true;
  return [200, { response_code: '00', message: 'TMK acknowledged' }];
}

function dukpt(ctx) {
  const t = ctx.t;
  if (!t.keys || !t.keys.tmkAcked) return refusal(422, 'TMK exchange not completed');
  if (!sameDevice(t, ctx.body)) return refusal(422, 'TMK was issued to another device');
  Object.assign(t.keys, { pek: randHex(16), ipek: randHex(16), ksn: randHex(3), dukptAcked: false });
  t.key_exchange_completed = false;
  const k = t.keys;
  log(`DUKPT issued to ${t.tid} (KSN ${k.ksn}, IPEK KCV ${kcv(k.ipek)}, PEK KCV ${kcv(k.pek)})`);
  return [200, { response_code: '00', message: 'DUKPT issued', iso_data: { DE98: '32' + tdes(k.tmk, k.pek) + '06' + k.ksn + '32' + tdes(k.tmk, k.ipek) } }];
}

function dukptAck(ctx) {
  const t = ctx.t;
  if (!t.keys || !t.keys.ipek) return refusal(422, 'No DUKPT key was issued to this terminal');
  if (!sameDevice(t, ctx.body)) return refusal(422, 'DUKPT key was issued to another device');
  t.keys.dukptAcked = true;
  t.key_exchange_completed = true;
  return [200, { response_code: '00', message: 'DUKPT acknowledged' }];
}

function cardKeysOk(t, ksn) {
  return !!(t.keys && t.keys.dukptAcked && typeof ksn === 'string' && ksn.toUpperCase().includes(t.keys.ksn));
}

// ---------------------------------------------------------------------------------------------
// Card transactions

function send(ctx) {
  return ctx.body.transaction_group === 'aeps' ? aepsSend(ctx) : cardSend(ctx);
}

function cardSend(ctx) {
  const { t, body: b } = ctx;
  const iso = b.iso_data || {};
  if (!cardKeysOk(t, iso.ksn)) return keyExchangeRequired();
  if (!b.masked_pan) return refusal(422, 'Card data missing');
  const kind = CARD_KIND[b.transaction_type];
  const amount = paise(b.amount);
  const other = paise(b.other_amount);
  const total = b.transaction_type === 'purchase_with_cashback' ? amount + other : amount;
  const rec = newTxn(t, {
    amount: amount / 100, other_amount: other / 100, transaction_type: b.transaction_type,
    transaction_group: b.transaction_group || 'pos', payment_method: 'card', card_type: b.card_type,
    network: b.network, aid: b.aid || null, masked_pan: b.masked_pan, card_holder_name: b.card_holder_name || null,
    card_application_name: b.card_application_name || null, transaction_certificate: null, script_results: null,
  });
  Object.assign(rec.meta, { stan: iso.DE11, masked_bin: b.masked_bin, tvr: b.tvr, tsi: b.tsi, is_pin_entered: !!b.is_pin_entered, mobile: b.mobile_number, app_version: b.app_version });

  const acct = account(cardAccounts, b.masked_pan, config.card_opening_balance);
  const reason = decideCard(b, iso, kind, total, acct);
  if (reason) return decline(rec, reason[0], reason[1]);

  if (kind === 'debit') book(rec, acct, -total, b.transaction_type.toUpperCase());
  if (kind === 'credit') book(rec, acct, total, b.transaction_type.toUpperCase());
  Object.assign(rec.meta, { account: acct, balance_after: acct.balance });
  // Chip and contactless cards finish through /complete (the card's final answer); magstripe is final now
  approve(rec, b.card_type === 'magstripe' ? 'success' : 'pending');
  const isoOut = { DE38: rec.auth_code, DE39: '00' };
  if (kind === 'enquiry' || b.transaction_type === 'cash_withdrawal') isoOut.DE54 = de54(acct.balance);
  return [200, txnResponse(rec, { iso_data: isoOut })];
}

// The host's approval rules for a card request; returns [DE39, text] for a decline, null to approve
function decideCard(b, iso, kind, total, acct) {
  if (!kind) return ['12', 'Invalid transaction'];
  if (kind !== 'enquiry' && total <= 0) return ['13', 'Invalid amount'];
  if (total > paise(config.card_txn_limit)) return ['61', 'Exceeds transaction amount limit'];
  const bin = String(b.masked_bin || b.masked_pan);
  if (config.declined_bins.some((p) => bin.startsWith(String(p)))) return ['62', 'Restricted card'];
  const now = new Date();
  if (/^\d{4}$/.test(iso.DE14 || '') && iso.DE14 < pad(now.getFullYear() % 100) + pad(now.getMonth() + 1)) return ['54', 'Expired card'];
  if (kind === 'debit' && total > acct.balance) return ['51', 'Insufficient funds'];
  return null;
}

function txnResponse(rec, extra) {
  const d = rec.meta.at;
  return Object.assign({
    response_code: rec.response_code, response_description: rec.response_description, status: rec.status,
    transaction_id: rec._id, rrn: rec.rrn, created_at: rec.created_at, date: ddmmyyyy(d), time: hhmmss(d),
  }, extra);
}

function complete(ctx) {
  const rec = findTxn(ctx.t, ctx.body.transaction_id);
  if (!rec) return refusal(422, 'Transaction not found');
  if (rec.is_reversed || rec.status === 'voided') return refusal(422, 'Transaction already reversed', { transaction_id: rec._id });
  if (rec.status === 'pending') {
    rec.status = 'success';
    const b = ctx.body;
    if (b.transaction_certificate) rec.transaction_certificate = b.transaction_certificate;
    if (b.script_results) rec.script_results = b.script_results;
    if (b.tvr) rec.meta.tvr = b.tvr;
    if (b.tsi) rec.meta.tsi = b.tsi;
  }
  return [200, txnResponse(rec)];
}

function status(ctx) {
  const rec = findTxn(ctx.t, ctx.params[0]);
  return rec ? [200, rec] : refusal(422, 'Transaction not found');
}

function reversal(ctx) {
  const { t, body: b } = ctx;
  const iso = b.iso_data || {};
  let rec = findTxn(t, b.transaction_id);
  if (!rec && iso.DE11 && b.masked_pan) {
    // The host's answer never reached the device: find the original by its STAN and card
    rec = [...txns.values()].reverse().find((r) => r.tid === t.tid && r.meta.stan === iso.DE11 && r.masked_pan === b.masked_pan);
  }
  if (!rec) return refusal(422, 'Original transaction not found', { response_description: 'Original transaction not found' });
  if (rec.is_reversed) return refusal(422, 'Transaction already reversed', { response_description: 'Transaction already reversed', transaction_id: rec._id });
  if (rec.status === 'voided') return refusal(422, 'Transaction already voided', { response_description: 'Transaction already voided', transaction_id: rec._id });
  unbook(rec, 'REVERSAL ' + rec.transaction_type.toUpperCase());
  const text = `Reversed (${iso.DE39 || 'no reason'})`;
  Object.assign(rec, { is_reversed: true, status: 'reversed', response_description: text, message: text });
  return [200, { response_code: '00', status: 'reversed', transaction_id: rec._id, rrn: rec.rrn, iso_data: { DE39: '00' } }];
}

function voidTxn(ctx) {
  const { t, body: b } = ctx;
  const iso = b.iso_data || {};
  const no = (text) => refusal(422, text, { response_description: text });
  if (!cardKeysOk(t, iso.ksn)) return keyExchangeRequired();
  const orig = findTxn(t, b.transaction_id);
  if (!orig) return no('Original transaction not found');
  if (orig.payment_method !== 'card' || !VOIDABLE.includes(orig.transaction_type)) return no('Transaction cannot be voided');
  if (orig.status === 'voided') return no('Transaction already voided');
  if (orig.status !== 'success') return no('Only a successful transaction can be voided');
  if (dayKey(orig.meta.at) !== dayKey(new Date())) return no('Only a transaction of today can be voided');
  if (b.masked_pan !== orig.masked_pan) return no('Card does not match the original transaction');
  const total = totalOf(orig);
  if (paise(b.amount) !== total) return no('Amount does not match the original transaction');

  unbook(orig, 'VOID ' + orig.transaction_type.toUpperCase());
  orig.status = 'voided';
  const v = newTxn(t, {
    amount: total / 100, transaction_type: 'void', transaction_group: orig.transaction_group, payment_method: 'card',
    card_type: b.card_type || orig.card_type, network: orig.network, aid: orig.aid, masked_pan: orig.masked_pan,
    card_holder_name: orig.card_holder_name, card_application_name: orig.card_application_name, original_transaction_id: orig._id,
  });
  v.meta.stan = iso.DE11;
  approve(v, 'success');
  return [200, txnResponse(v, { iso_data: { DE38: v.auth_code, DE39: '00' } })];
}

function todayVoid(ctx) {
  const today = dayKey(new Date());
  const docs = [...txns.values()].reverse().filter((r) => r.tid === ctx.t.tid && r.payment_method === 'card'
    && r.status === 'success' && VOIDABLE.includes(r.transaction_type) && dayKey(r.meta.at) === today
    && (!ctx.body.masked_pan || r.masked_pan === ctx.body.masked_pan));
  return [200, { docs }];
}

// ---------------------------------------------------------------------------------------------
// Lists, dashboard, charge slips and reports: all computed from the records

function terminalTxns(t, from, to) {
  return [...txns.values()].filter((r) => r.tid === t.tid && r.meta.at >= from && r.meta.at <= to);
}

function list(ctx) {
  const q = ctx.query;
  const [from, to] = q.from_date ? dateRange(q.from_date, q.to_date) : [new Date(0), new Date(8.64e15)];
  let docs = terminalTxns(ctx.t, from, to).reverse()
    .filter((r) => (!q.status || r.status === q.status) && (!q.transaction_type || r.transaction_type === q.transaction_type)
      && (!q.payment_method || r.payment_method === q.payment_method));
  const totalDocs = docs.length;
  const limit = Math.max(1, parseInt(q.limit, 10) || 50);
  const page = Math.max(1, parseInt(q.page, 10) || 1);
  docs = docs.slice((page - 1) * limit, page * limit);
  return [200, { docs, totalDocs, limit, page, totalPages: Math.ceil(totalDocs / limit) }];
}

const totalOf = (r) => paise(r.amount) + (r.transaction_type === 'purchase_with_cashback' ? paise(r.other_amount) : 0);
const isSale = (r) => r.status === 'success' && (r.payment_method === 'upi' || (r.payment_method === 'card' ? CARD_KIND : AEPS_KIND)[r.transaction_type] === 'debit');

function dashboard(ctx) {
  const [from, to] = dateRange(ctx.query.from_date, ctx.query.to_date);
  const rows = terminalTxns(ctx.t, from, to);
  const sales = rows.filter(isSale);
  const volume = sales.reduce((s, r) => s + totalOf(r), 0);
  return [200, [{ total_volume: volume / 100, count: sales.length, total_void: rows.filter((r) => r.transaction_type === 'void' && r.status === 'success').length }]];
}

function miniStatement(acct) {
  return JSON.stringify(acct.ledger.slice(-10).map((e) => ({
    date: ddmmyyyy(e.at), type: e.delta < 0 ? 'Dr' : 'Cr', amount: rupees(Math.abs(e.delta)), narration: e.narration, balance: rupees(e.balance),
  })));
}

function slip(rec) {
  const t = rec.meta.terminal;
  const m = rec.meta;
  const d = m.at;
  const total = totalOf(rec);
  const s = {
    _id: rec._id, status: rec.status, transaction_status: rec.status, response_description: rec.response_description,
    merchant_name: t.merchant_name, terminal_name: t.merchant_name, address: t.address, city: t.city, state: t.state, pincode: t.pincode,
    tid: t.tid, mid: t.mid, batch_no: m.batch_no, invoice_number: m.invoice_number, stan: m.stan || null,
    date: ddmmyyyy(d), time: hhmmss(d), created_at: rec.created_at, transaction_type: rec.transaction_type,
    transaction_group: rec.transaction_group, payment_method: rec.payment_method, network: rec.network, card_type: rec.card_type,
    card_number: rec.masked_pan, masked_pan: rec.masked_pan, card_holder_name: rec.card_holder_name,
    card_application_name: rec.card_application_name, aid: rec.aid, tvr: m.tvr || null, tsi: m.tsi || null,
    tc: rec.transaction_certificate, auth_code: rec.auth_code, rrn: rec.rrn, bm_rrn: rec.rrn,
    transaction_amount: rupees(paise(rec.amount)), other_amount: rupees(paise(rec.other_amount)), total_amount: rupees(total),
    amount_text: 'INR ' + rupees(total), is_pin_entered: !!m.is_pin_entered, app_version: m.app_version || null,
    upi_vpa: m.payer_vpa || null, payer_vpa_id: m.payer_vpa || null, merchant_vpa_id: rec.payment_method === 'upi' ? t.vpa : null,
    bank_name: m.bank_name || null, aadhaar_number: rec.masked_aadhar || null, customer_aadhar: rec.masked_aadhar || null,
    uidai_auth_code: m.uidai_auth_code || null,
  };
  if (m.account && (rec.payment_method === 'biometric' || CARD_KIND[rec.transaction_type] === 'enquiry' || rec.transaction_type === 'cash_withdrawal')) {
    s.balance = s.ac_balance = rupees(m.balance_after !== undefined ? m.balance_after : m.account.balance);
  }
  if (m.mini_statement) s.mini_statement = m.mini_statement;
  return s;
}

function chargeSlip(ctx) {
  const rec = findTxn(ctx.t, ctx.query.transaction_id);
  return rec ? [200, slip(rec)] : refusal(422, 'Transaction not found');
}

function report(t, rows, title, extra) {
  const groups = {};
  for (const r of rows.filter((x) => x.status === 'success')) {
    const key = `${r.payment_method}:${r.transaction_type}`;
    const g = groups[key] || (groups[key] = { payment_method: r.payment_method, transaction_type: r.transaction_type, count: 0, amount: 0 });
    g.count += 1;
    g.amount += totalOf(r);
  }
  const summary = Object.values(groups).map((g) => Object.assign(g, { amount: rupees(g.amount) }));
  const sales = rows.filter(isSale);
  return Object.assign({
    report: title, merchant_name: t.merchant_name, tid: t.tid, mid: t.mid, batch_no: t.batch_no, generated_at: new Date().toISOString(),
    summary, total_count: sales.length, total_amount: rupees(sales.reduce((s, r) => s + totalOf(r), 0)),
    total_void: rows.filter((r) => r.transaction_type === 'void' && r.status === 'success').length,
  }, extra);
}

function batchReport(ctx) {
  const q = ctx.query;
  const [from, to] = dateRange(q.reportQuery);
  const batch = parseInt(q.batchId, 10);
  const rows = terminalTxns(ctx.t, from, to).filter((r) => isNaN(batch) || r.meta.batch_no === batch);
  return [200, report(ctx.t, rows, 'BATCH SUMMARY', { batch_no: isNaN(batch) ? ctx.t.batch_no : batch, from_date: from.toISOString(), to_date: to.toISOString() })];
}

function eodReport(ctx) {
  const [from, to] = dateRange(ctx.query.from_date);
  const rows = terminalTxns(ctx.t, from, to);
  return [200, report(ctx.t, rows, 'DETAILED REPORT', { from_date: from.toISOString(), to_date: to.toISOString(), transactions: rows.map(slip) })];
}

// ---------------------------------------------------------------------------------------------
// UPI dynamic QR: a pending payment that only a payer's action (/stub/upi/pay) or expiry settles

let io;

function upiDynamic(ctx) {
  const { t, body: b } = ctx;
  const amount = paise(b.amount);
  if (!(amount > 0)) return refusal(422, 'Invalid amount');
  if (amount > paise(config.upi_txn_limit)) return refusal(422, 'Amount exceeds the UPI limit');
  const rec = newTxn(t, { amount: amount / 100, transaction_type: b.transaction_type || 'sales', transaction_group: 'upi', payment_method: 'upi', network: 'upi' });
  rec.meta.expiry = setTimeout(() => settleUpi(rec, 'failed', 'QR code expired'), config.upi_qr_ttl_seconds * 1000);
  rec.meta.expiry.unref();
  const qr = `http://${ctx.req.headers.host}/qr/${rec._id}.png`;
  return [200, { transaction_id: rec._id, qr_code_url: qr, vpa_id: t.vpa, status: 'pending', created_at: rec.created_at }];
}

function upiIntent(rec) {
  const t = rec.meta.terminal;
  return `upi://pay?pa=${encodeURIComponent(t.vpa)}&pn=${encodeURIComponent(t.merchant_name)}&am=${rupees(paise(rec.amount))}&tr=${rec._id}&cu=INR`;
}

async function qrImage(ctx) {
  const rec = txns.get(ctx.params[0]);
  if (!rec || rec.payment_method !== 'upi') return refusal(404, 'No such QR');
  return [200, await QRCode.toBuffer(upiIntent(rec), { type: 'png', width: 300, margin: 2 }), { 'Content-Type': 'image/png' }];
}

const upiEvent = (rec) => ({ status: rec.status, transaction_id: rec._id, rrn: rec.rrn, amount: rupees(paise(rec.amount)), message: rec.response_description });

function settleUpi(rec, outcome, text, payerVpa) {
  if (rec.status !== 'pending') return false;
  clearTimeout(rec.meta.expiry);
  if (outcome === 'success') {
    approve(rec, 'success');
    rec.meta.payer_vpa = payerVpa || 'payer@upi';
  } else {
    decline(rec, 'U30', text);
  }
  log(`UPI ${rec._id} ${rec.status}: ${rec.response_description}`);
  for (const nsp of ['/', '/upi']) io.of(nsp).to(rec._id).emit(rec._id, upiEvent(rec));
  return true;
}

function upiStatus(ctx) {
  const rec = findTxn(ctx.t, ctx.params[0]);
  if (!rec || rec.payment_method !== 'upi') return refusal(422, 'Transaction not found');
  if (rec.status === 'success') return [200, { status: 'S', transaction_id: rec._id, rrn: rec.rrn }];
  if (rec.status === 'pending') return [200, { status: 'P', error: 'Payment not received yet', transaction_id: rec._id }];
  return [200, { status: 'F', error: rec.response_description, transaction_id: rec._id }];
}

// Only the socket of the terminal that made the QR, asking for that transaction, may listen to it
function socketAuth(socket, next) {
  const t = terminalByToken(socket.handshake.auth && socket.handshake.auth.token);
  const rec = txns.get(String(socket.handshake.query.transaction_id));
  if (!t || !rec || rec.tid !== t.tid) return next(new Error('unauthorized'));
  socket.data.rec = rec;
  return next();
}

function socketConnected(socket) {
  const rec = socket.data.rec;
  socket.join(rec._id);
  // A payment settled before the listener connected is told at once
  if (rec.status !== 'pending') socket.emit(rec._id, upiEvent(rec));
}

// ---------------------------------------------------------------------------------------------
// AEPS: key exchange (RSA public key in, AES secret out), merchant 2FA, and transactions against
// per-Aadhaar accounts

function aepsKeyExchange(ctx) {
  const t = ctx.t;
  let key;
  try {
    const pk = String(ctx.body.publickey || '');
    key = pk.includes('BEGIN') ? crypto.createPublicKey(pk)
      : crypto.createPublicKey({ key: Buffer.from(pk, 'base64'), format: 'der', type: 'spki' });
  } catch (e) {
    return refusal(422, 'Invalid public key');
  }
  const secret = randHex(16); // 32 characters: its UTF-8 bytes are an AES-256 key
  t.aeps.pending = secret;
  const encrypted = crypto.publicEncrypt({ key, padding: crypto.constants.RSA_PKCS1_PADDING }, Buffer.from(secret, 'utf8'));
  log(`AEPS secret issued to ${t.tid}`);
  return [200, { response_code: '00', message: 'Key issued', encrypteddata: encrypted.toString('base64') }];
}

function aepsKeyExchangeAck(ctx) {
  const t = ctx.t;
  if (!t.aeps.pending) return refusal(422, 'No AEPS key was issued to this terminal');
  t.aeps.secret = t.aeps.pending;
  t.aeps.pending = null;
  t.aeps_key_exchange_completed = true;
  return [200, { response_code: '00', message: 'AEPS key exchange completed' }];
}

const merchantAuthed = (t) => t.aeps.authDay === dayKey(new Date());

function aepsCheckAuth(ctx) {
  const authed = merchantAuthed(ctx.t);
  return [200, { aeps_twofactorauth: authed, is_aadhar_required: !authed, auth_reference_no: authed ? ctx.t.aeps.authRef : null }];
}

// Decrypts DE02 with the terminal's AEPS secret; a field that does not decrypt means the device
// holds another key
function aadhaarOf(t, b) {
  if (!t.aeps.secret) return { err: keyExchangeRequired() };
  const iso = b.iso_data || {};
  if (!iso.DE02) return { err: refusal(422, 'Aadhaar number missing') };
  const number = aesDecrypt(iso.DE02, t.aeps.secret);
  if (number === null) return { err: keyExchangeRequired() };
  if (!/^(\d{12}|\d{16})$/.test(number)) return { err: refusal(422, 'Invalid Aadhaar number') };
  if (b.hashed_aadhar && crypto.createHash('md5').update(number).digest('hex') !== b.hashed_aadhar) {
    return { err: refusal(422, 'Aadhaar data does not match') };
  }
  return { number };
}

function aepsMerchantAuth(ctx) {
  const { t, body: b } = ctx;
  if (!t.aeps.secret) return keyExchangeRequired();
  const iso = b.iso_data || {};
  let number = null;
  if (iso.DE02 || !merchantAuthed(t)) {
    const a = aadhaarOf(t, b);
    if (a.err) return a.err;
    number = a.number;
    if (t.merchant_aadhaar && t.merchant_aadhaar !== number) return refusal(422, "Aadhaar does not match the merchant's");
    t.merchant_aadhaar = number;
  }
  const rec = newTxn(t, { transaction_type: 'merchant_authentication', transaction_group: 'aeps', payment_method: 'biometric', network: 'aeps', masked_aadhar: number ? 'XXXXXXXX' + number.slice(-4) : null });
  Object.assign(rec.meta, { stan: iso.DE111, bank_name: b.BankName });
  approve(rec, 'success');
  Object.assign(t.aeps, { authDay: dayKey(new Date()), authRef: rec.rrn });
  return [200, txnResponse(rec, { response_status: 'success', auth_reference_no: rec.rrn })];
}

function aepsSend(ctx) {
  const { t, body: b } = ctx;
  const a = aadhaarOf(t, b);
  if (a.err) return a.err;
  // A UID is 12 digits; a VID is 16 and comes with virtualID naming the same number
  if (b.virtualID ? a.number !== String(b.virtualID).trim() || a.number.length !== 16 : a.number.length !== 12) {
    return refusal(422, b.virtualID ? 'Invalid VID' : 'Invalid Aadhaar number');
  }
  if (!b.BankName) return refusal(422, 'Bank not selected');
  const iso = b.iso_data || {};
  const kind = AEPS_KIND[b.transaction_type];
  const amount = paise(b.amount);
  const rec = newTxn(t, {
    amount: amount / 100, transaction_type: b.transaction_type, transaction_group: 'aeps', payment_method: 'biometric',
    network: 'aeps', masked_aadhar: 'XXXXXXXX' + a.number.slice(-4), card_holder_name: b.card_holder_name || null,
  });
  Object.assign(rec.meta, { stan: iso.DE111, bank_name: b.BankName, uidai_auth_code: randHex(16), app_version: b.app_version });

  const acct = account(aepsAccounts, a.number, config.aeps_opening_balance);
  if (!acct.iin) acct.iin = b.BankName; // an account is with the bank it is first used at, unless set
  if (!kind) return decline(rec, '12', 'Invalid transaction');
  if (acct.iin !== b.BankName) return decline(rec, '52', 'Aadhaar is not linked to the selected bank');
  if (b.transaction_type === 'cash_withdrawal' && !(merchantAuthed(t) && b.auth_reference_no === t.aeps.authRef)) {
    return decline(rec, '05', 'Merchant authentication required');
  }
  if (kind !== 'enquiry' && amount <= 0) return decline(rec, '13', 'Invalid amount');
  if (amount > paise(config.aeps_txn_limit)) return decline(rec, '61', 'Exceeds transaction amount limit');
  if (kind === 'debit' && amount > acct.balance) return decline(rec, '51', 'Insufficient funds');

  if (kind === 'debit') book(rec, acct, -amount, 'AEPS ' + b.transaction_type.replace(/_/g, ' ').toUpperCase());
  if (kind === 'credit') book(rec, acct, amount, 'AEPS ' + b.transaction_type.replace(/_/g, ' ').toUpperCase());
  Object.assign(rec.meta, { account: acct, balance_after: acct.balance });
  if (b.transaction_type === 'mini_statement') rec.meta.mini_statement = miniStatement(acct);
  // Money-moving AEPS transactions finish through /complete, enquiries are final now
  approve(rec, kind === 'enquiry' ? 'success' : 'pending');
  return [200, txnResponse(rec, {
    balance: 'C' + rupees(acct.balance), iso_data: { DE38: rec.auth_code, DE39: '00', DE54: de54(acct.balance) },
    mini_statement: rec.meta.mini_statement,
  })];
}

// ---------------------------------------------------------------------------------------------
// Login and passwords. The login and password payloads are sealed by the device with a value this
// stand-in does not hold, so it cannot verify credentials: login is always refused. Forgot
// password works: an OTP issued here (GET /stub/otp shows it) is verified here, and a verified OTP
// authorises one password change.

function login(ctx) {
  if (!ctx.body.data) return refusal(422, 'Login data missing');
  return refusal(422, 'Login credentials could not be verified');
}

function userByName(name) {
  return [...terminals.values()].find((t) => t.username === name);
}

function forgotPassword(ctx) {
  const name = ctx.body.username;
  if (!name) return refusal(422, 'Username is required');
  if (!userByName(name)) return refusal(422, 'User not found');
  const otp = randDigits(6);
  otps.set(name, { otp, expires: Date.now() + 5 * 60000, attempts: 0 });
  log(`OTP for ${name}: ${otp}`);
  return [200, { message: 'OTP sent to the registered mobile number' }];
}

function verifyOtp(ctx) {
  const { username, otp } = ctx.body;
  const o = otps.get(username);
  if (!o || o.expires < Date.now()) return refusal(422, 'OTP expired or not requested');
  if (o.otp !== String(otp)) {
    if (++o.attempts >= 3) otps.delete(username);
    return refusal(422, 'Invalid OTP');
  }
  otps.delete(username);
  const token = randHex(20);
  grants.push({ username, token, expires: Date.now() + 10 * 60000 });
  return [200, { message: 'OTP verified' }, { token }];
}

function updatePassword(ctx) {
  if (!ctx.body.data) return refusal(422, 'Password data missing');
  grants = grants.filter((g) => g.expires > Date.now());
  const bearer = bearerOf(ctx.req);
  const grant = grants.find((g) => g.token === bearer) || (grants.length === 1 ? grants[0] : null);
  if (!grant) return refusal(422, 'Password change not authorised: verify the OTP first');
  grants = grants.filter((g) => g !== grant);
  const t = userByName(grant.username);
  t.password_data = ctx.body.data; // sealed by the device; kept as received
  t.password_changed_at = new Date().toISOString();
  return [200, { message: 'Password changed successfully' }];
}

function passwordRules(ctx) {
  const grant = grants.find((g) => g.token === ctx.body.authKey && g.expires > Date.now());
  if (!grant) return refusal(422, 'Invalid auth key');
  return [200, { pwdRule: config.password_rule, userName: grant.username, isPwdResetted: false, pswdResettedKey: null }];
}

// ---------------------------------------------------------------------------------------------
// Stand-in controls (what a run or a test does in place of the outside world)

function terminalView(t) {
  const k = t.keys || {};
  return {
    tid: t.tid, mid: t.mid, token: t.token, merchant_name: t.merchant_name, username: t.username, vpa: t.vpa, batch_no: t.batch_no,
    key_exchange_completed: t.key_exchange_completed, aeps_key_exchange_completed: t.aeps_key_exchange_completed,
    tmk_kcv: k.tmk ? kcv(k.tmk) : null, ipek_kcv: k.ipek ? kcv(k.ipek) : null, pek_kcv: k.pek ? kcv(k.pek) : null, ksn: k.ksn || null,
    aeps_secret_sha256: t.aeps.secret ? crypto.createHash('sha256').update(t.aeps.secret).digest('hex') : null,
    merchant_authenticated_today: merchantAuthed(t),
  };
}

function provision(ctx) {
  const b = ctx.body;
  if (!b.tid || !b.mid) return refusal(400, 'tid and mid are required');
  const holder = terminalByToken(b.token);
  if (holder && holder.tid !== b.tid) return refusal(409, `Token already belongs to terminal ${holder.tid}`);
  const t = terminals.get(b.tid) || {
    tid: b.tid, invoice: 0, batch_no: 1, keys: null, aeps: {}, key_exchange_completed: false, aeps_key_exchange_completed: false,
  };
  Object.assign(t, {
    mid: b.mid, token: b.token || t.token || randHex(20), merchant_name: b.merchant_name || t.merchant_name || 'Stand-in Merchant',
    username: b.username || t.username || b.tid, tlk: (b.tlk || t.tlk || '').toUpperCase() || null, mobile_number: b.mobile_number || t.mobile_number || null,
    vpa: b.vpa || t.vpa || `${b.tid.toLowerCase()}@standin`, address: b.address || t.address || null,
    city: b.city || t.city || null, state: b.state || t.state || null, pincode: b.pincode || t.pincode || null,
  });
  terminals.set(t.tid, t);
  return [200, terminalView(t)];
}

function showTerminal(ctx) {
  const t = terminals.get(ctx.query.tid);
  return t ? [200, terminalView(t)] : refusal(404, 'No such terminal');
}

function cardAccount(ctx) {
  const b = ctx.body;
  const key = b.pan ? maskPan(String(b.pan)) : b.masked_pan;
  if (!key || b.balance === undefined) return refusal(400, 'pan (or masked_pan) and balance are required');
  const acct = account(cardAccounts, key, b.balance);
  post(acct, paise(b.balance) - acct.balance, 'BALANCE SET');
  return [200, { masked_pan: key, balance: rupees(acct.balance) }];
}

function aepsAccount(ctx) {
  const b = ctx.body;
  const key = b.aadhaar || b.vid;
  if (!key || b.balance === undefined) return refusal(400, 'aadhaar (or vid) and balance are required');
  const acct = account(aepsAccounts, String(key), b.balance);
  if (b.bank_iin) acct.iin = b.bank_iin;
  post(acct, paise(b.balance) - acct.balance, 'BALANCE SET');
  return [200, { aadhaar: 'XXXXXXXX' + String(key).slice(-4), bank_iin: acct.iin, balance: rupees(acct.balance) }];
}

function setConfig(ctx) {
  for (const k of Object.keys(ctx.body)) {
    if (!(k in config)) return refusal(400, `Unknown setting ${k}`);
  }
  Object.assign(config, ctx.body);
  return [200, config];
}

function upiPay(ctx) {
  const b = ctx.body;
  const rec = txns.get(String(b.transactionId || b.transaction_id));
  if (!rec || rec.payment_method !== 'upi') return refusal(404, 'No such UPI payment');
  if (!['pay', 'decline'].includes(b.action)) return refusal(400, 'action must be "pay" or "decline"');
  const done = b.action === 'pay' ? settleUpi(rec, 'success', null, b.payer_vpa) : settleUpi(rec, 'failed', 'Payment declined by the payer');
  if (!done) return refusal(409, `Payment is already ${rec.status}`);
  return [200, { transaction_id: rec._id, status: rec.status, rrn: rec.rrn }];
}

function upiPending() {
  return [200, [...txns.values()].filter((r) => r.payment_method === 'upi' && r.status === 'pending')
    .map((r) => ({ transaction_id: r._id, tid: r.tid, amount: r.amount, created_at: r.created_at, upi_intent: upiIntent(r) }))];
}

// A host outage seen by the device: the next `count` requests under `path` get 503 and are not handled
const outages = new Map();

function outage(ctx) {
  const b = ctx.body;
  if (!/^\/api\//.test(b.path || '') || !(Number(b.count) >= 0)) return refusal(400, 'path (/api/...) and count are required');
  outages.set(b.path, Number(b.count));
  return [200, { path: b.path, count: Number(b.count) }];
}

function otpFor(ctx) {
  const o = otps.get(ctx.query.user);
  return o ? [200, { username: ctx.query.user, otp: o.otp }] : refusal(404, 'No OTP pending for this user');
}

// A shareable receipt: the charge slip URL the SDK hands out (<slip URL>/<transaction id>)
function receipt(ctx) {
  const rec = txns.get(ctx.params[0]);
  if (!rec) return refusal(404, 'No such transaction');
  const s = slip(rec);
  const lines = [s.merchant_name, `TID ${s.tid}  MID ${s.mid}`, `${s.date} ${s.time}`, `${String(s.transaction_type).toUpperCase()} (${s.payment_method})`,
    s.masked_pan ? `CARD ${s.masked_pan}` : null, s.customer_aadhar ? `AADHAAR ${s.customer_aadhar}` : null,
    `AMOUNT INR ${s.total_amount}`, `STATUS ${s.status}  RRN ${s.rrn || '-'}  AUTH ${s.auth_code || '-'}`, `INVOICE ${s.invoice_number}`];
  return [200, Buffer.from(lines.filter(Boolean).join('\n') + '\n'), { 'Content-Type': 'text/plain; charset=utf-8' }];
}

// ---------------------------------------------------------------------------------------------
// HTTP plumbing

function bearerOf(req) {
  const m = /^Bearer\s+(.+)$/i.exec(req.headers.authorization || '');
  return m ? m[1].trim() : null;
}

function terminalByToken(token) {
  return token ? [...terminals.values()].find((t) => t.token === token) || null : null;
}

// [method, path, handler, needs a provisioned terminal's token]; API paths sit under /api/
const routes = [
  ['POST', /^\/api\/login$/, login, false],
  ['POST', /^\/api\/forgot\/password$/, forgotPassword, false],
  ['POST', /^\/api\/otp\/verify$/, verifyOtp, false],
  ['POST', /^\/api\/(?:update\/password|password\/change)$/, updatePassword, false],
  ['POST', /^\/api\/getpattern$/, passwordRules, false],
  ['GET', /^\/api\/support$/, () => [200, config.support], false],
  ['POST', /^\/api\/tmk$/, tmk, true],
  ['POST', /^\/api\/tmk\/ack$/, tmkAck, true],
  ['POST', /^\/api\/dukpt$/, dukpt, true],
  ['POST', /^\/api\/dukpt\/ack$/, dukptAck, true],
  ['POST', /^\/api\/send$/, send, true],
  ['POST', /^\/api\/complete$/, complete, true],
  ['POST', /^\/api\/void$/, voidTxn, true],
  ['POST', /^\/api\/reversal$/, reversal, true],
  ['GET', /^\/api\/status\/([^/]+)$/, status, true],
  ['POST', /^\/api\/todayVoid$/, todayVoid, true],
  ['GET', /^\/api\/list$/, list, true],
  ['GET', /^\/api\/dashboard$/, dashboard, true],
  ['POST', /^\/api\/chargeslip$/, chargeSlip, true],
  ['GET', /^\/api\/batch\/batchReport$/, batchReport, true],
  ['GET', /^\/api\/batch\/eodReport$/, eodReport, true],
  ['POST', /^\/api\/upi\/dynamic$/, upiDynamic, true],
  ['POST', /^\/api\/upi\/status\/([^/]+)$/, upiStatus, true],
  ['POST', /^\/api\/aeps\/keyexchange$/, aepsKeyExchange, true],
  ['POST', /^\/api\/aeps\/keyexchange\/ack$/, aepsKeyExchangeAck, true],
  ['POST', /^\/api\/check\/aeps\/2fa$/, aepsCheckAuth, true],
  ['POST', /^\/api\/aeps\/2fa\/authentication$/, aepsMerchantAuth, true],
  ['GET', /^\/qr\/([0-9a-f]+)\.png$/, qrImage, false],
  ['GET', /^\/slip\/([0-9a-f]+)$/, receipt, false],
  ['POST', /^\/stub\/terminal$/, provision, false],
  ['GET', /^\/stub\/terminal$/, showTerminal, false],
  ['POST', /^\/stub\/account$/, cardAccount, false],
  ['POST', /^\/stub\/aeps\/account$/, aepsAccount, false],
  ['GET', /^\/stub\/config$/, () => [200, config], false],
  ['POST', /^\/stub\/config$/, setConfig, false],
  ['POST', /^\/stub\/upi\/pay$/, upiPay, false],
  ['GET', /^\/stub\/upi\/pending$/, upiPending, false],
  ['GET', /^\/stub\/otp$/, otpFor, false],
  ['POST', /^\/stub\/outage$/, outage, false],
  ['GET', /^\/stub\/transactions$/, (ctx) => [200, [...txns.values()].filter((r) => !ctx.query.tid || r.tid === ctx.query.tid)], false],
];

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
      const text = Buffer.concat(chunks).toString('utf8').trim();
      try {
        resolve(text ? JSON.parse(text) : {});
      } catch (e) {
        reject(e);
      }
    });
    req.on('error', reject);
  });
}

async function handle(req, res) {
  const url = new URL(req.url, 'http://127.0.0.1');
  let result;
  try {
    const route = routes.find(([m, re]) => m === req.method && re.test(url.pathname));
    const ctx = { req, query: Object.fromEntries(url.searchParams), params: route ? route[1].exec(url.pathname).slice(1) : [] };
    ctx.body = req.method === 'POST' ? await readBody(req) : {};
    const down = [...outages.keys()].find((p) => outages.get(p) > 0 && url.pathname.startsWith(p));
    if (down) {
      outages.set(down, outages.get(down) - 1);
      result = refusal(503, 'Service unavailable');
    } else if (!route) {
      result = refusal(404, 'Not found');
    } else if (route[3] && !(ctx.t = terminalByToken(bearerOf(req)))) {
      result = refusal(401, 'Unauthenticated');
    } else if (route[3] && [ctx.body.tid, ctx.query.tid, ctx.query.tId].some((x) => x && x !== ctx.t.tid)) {
      result = refusal(422, 'TID does not belong to this terminal');
    } else {
      result = await route[2](ctx);
    }
  } catch (e) {
    result = e instanceof SyntaxError ? refusal(400, 'Invalid JSON') : refusal(500, 'Internal error: ' + e.message);
    if (!(e instanceof SyntaxError)) log(e.stack);
  }
  const [code, body, headers] = result;
  const data = Buffer.isBuffer(body) ? body : Buffer.from(JSON.stringify(body));
  res.writeHead(code, Object.assign({ 'Content-Type': 'application/json', 'Content-Length': data.length }, headers));
  res.end(data);
  log(`${req.method} ${url.pathname} -> ${code}`);
}

const server = http.createServer((req, res) => { handle(req, res); });
io = new Server(server, { serveClient: false });
for (const nsp of ['/', '/upi']) io.of(nsp).use(socketAuth).on('connection', socketConnected);

server.listen(Number(process.argv[2] || 0), '127.0.0.1', () => {
  process.stdout.write(`HOST_PORT=${server.address().port}\n`);
});

// The process that started us owns our lifetime: when its end of stdin closes, we stop
process.stdin.on('end', () => process.exit(0));
process.stdin.on('error', () => process.exit(0));
process.stdin.resume();
process.on('SIGTERM', () => process.exit(0));
