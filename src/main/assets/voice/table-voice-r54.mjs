// One table's voice: joins through the native bridge, exchanges WebRTC signals with the other
// players, reads the presence and reports the state back to the app.
import { nextRequestId, newClientId } from './request-id-v2.mjs';

const waiting = new Map();

window.voiceResult = (id, data, message, status, retryAfter, code) => {
  const request = waiting.get(id);
  if (!request) return;
  waiting.delete(id);
  if (message === null) request.resolve(data === null ? null : JSON.parse(data));
  else request.reject(Object.assign(new Error(message), { status, retryAfter, code }));
};

function request(path, body) {
  const id = nextRequestId();
  return new Promise((resolve, reject) => {
    waiting.set(id, { resolve, reject });
    TrioVoice.request(id, path, body === undefined ? null : JSON.stringify(body));
  });
}

export class TableVoice {
  constructor(roomId, muted, paint) {
    this.roomId = roomId;
    this.clientId = newClientId();
    this.muted = new Set(muted);
    this.paint = paint;
    this.peers = new Map();
    this.users = new Map();
    this.audio = new Map();
    this.roster = [];
    this.microphone = false;
    this.speaker = false;
    this.stream = null;
    this.events = false;
  }

  async start() {
    try {
      const joined = await request('/api/table-voice/join', { roomId: this.roomId, clientId: this.clientId });
      for (const peer of joined.peers || []) {
        this.users.set(peer.clientId, peer.userId);
        await this.offer(peer.clientId);
      }
    } catch (error) {
      TrioVoice.connectionStatus(error.message);
      if (error.status === 403) TrioVoice.dismiss();
      return;
    }
    this.timer = setInterval(() => this.refresh(), 3000);
    await this.refresh();
  }

  async refresh() {
    const room = encodeURIComponent(this.roomId);
    try {
      await request('/api/table-voice/heartbeat', { roomId: this.roomId, clientId: this.clientId });
      const life = await request(`/api/table-voice?roomId=${room}&clientId=${encodeURIComponent(this.clientId)}`);
      for (const peer of life.peers || []) this.users.set(peer.clientId, peer.userId);
      for (const signal of life.signals || []) await this.signal(signal.from, signal.data);
      const presence = await request(`/api/table-voice/presence?roomId=${room}&activity=1`);
      this.roster = presence.activity || [];
      TrioVoice.connectionStatus('Voz conectada');
    } catch (error) {
      TrioVoice.connectionStatus(`No se pudo actualizar la voz. ${error.message}`);
    }
    this.report();
  }

  report() {
    for (const [clientId, audio] of this.audio) audio.muted = !this.speaker || this.mutedUser(this.users.get(clientId));
    TrioVoice.state(this.microphone, this.speaker, JSON.stringify(this.roster));
    this.paint(this.roster, this.muted);
  }

  mutedUser(userId) {
    return this.roster.some(row => row.userId === userId && this.muted.has(row.seatOccupancyId));
  }

  connection(clientId) {
    let connection = this.peers.get(clientId);
    if (connection) return connection;
    connection = new RTCPeerConnection();
    connection.onicecandidate = event => event.candidate && this.send(clientId, { candidate: event.candidate });
    connection.ontrack = event => {
      const audio = this.audio.get(clientId) || new Audio();
      audio.srcObject = event.streams[0];
      audio.muted = !this.speaker || this.mutedUser(this.users.get(clientId));
      audio.play().catch(() => {});
      this.audio.set(clientId, audio);
    };
    if (this.stream) this.stream.getTracks().forEach(track => connection.addTrack(track, this.stream));
    this.peers.set(clientId, connection);
    return connection;
  }

  async offer(clientId) {
    const connection = this.connection(clientId);
    await connection.setLocalDescription(await connection.createOffer({ offerToReceiveAudio: true }));
    await this.send(clientId, { description: connection.localDescription });
  }

  async signal(from, data) {
    const connection = this.connection(from);
    if (data && data.description) {
      await connection.setRemoteDescription(data.description);
      if (data.description.type === 'offer') {
        await connection.setLocalDescription(await connection.createAnswer());
        await this.send(from, { description: connection.localDescription });
      }
    } else if (data && data.candidate) await connection.addIceCandidate(data.candidate);
  }

  send(to, data) {
    return request('/api/table-voice/signal', { roomId: this.roomId, clientId: this.clientId, to, data }).catch(() => {});
  }

  async setAudio(microphone, on) {
    if (!microphone) this.speaker = on;
    else if (on && !this.stream) {
      try {
        this.stream = await navigator.mediaDevices.getUserMedia({ audio: true });
        for (const [clientId, connection] of this.peers) {
          this.stream.getTracks().forEach(track => connection.addTrack(track, this.stream));
          await this.offer(clientId);
        }
        this.microphone = true;
      } catch (error) {
        TrioVoice.connectionStatus('Permiso del micrófono denegado.');
      }
    } else {
      this.microphone = on;
      if (this.stream) this.stream.getAudioTracks().forEach(track => { track.enabled = on; });
    }
    this.report();
  }

  setMuted(occupancyId, muted) {
    if (muted) this.muted.add(occupancyId);
    else this.muted.delete(occupancyId);
    TrioVoice.saveMute(occupancyId, muted);
    this.report();
  }
}

export async function probeMicrophone() {
  try {
    const stream = await navigator.mediaDevices.getUserMedia({ audio: true });
    stream.getTracks().forEach(track => track.stop());
    TrioVoice.microphoneProbed(true);
  } catch (error) {
    TrioVoice.microphoneProbed(false);
  }
}
