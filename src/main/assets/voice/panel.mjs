// The page functions the app calls, over one TableVoice, and the small roster it shows.
import { TableVoice, probeMicrophone } from './table-voice-r54.mjs';

let voice = null;

function paint(roster, muted) {
  const list = document.getElementById('roster');
  list.replaceChildren(...roster.map(row => {
    const item = document.createElement('li');
    item.textContent = row.username || 'Jugador';
    item.className = (row.speaking ? 'speaking ' : '') + (muted.has(row.seatOccupancyId) ? 'muted' : '');
    return item;
  }));
  document.getElementById('status').textContent = roster.length ? 'Voz de la mesa' : 'Nadie habla todavía.';
}

window.startVoice = (actor, roomId, playerId, seat, mutedKeys, baccarat) => {
  voice = new TableVoice(roomId, mutedKeys, paint);
  voice.start();
};
window.probeTableMicrophone = () => probeMicrophone();
window.toggleTableAudio = microphone => voice && voice.setAudio(microphone, !(microphone ? voice.microphone : voice.speaker));
window.setTableAudio = (microphone, on) => voice && voice.setAudio(microphone, on);
window.setVoiceEvents = open => { if (voice) voice.events = open; };
window.voiceSignalChanged = () => voice && voice.refresh();
window.setOccupancyMuted = (occupancyId, muted) => voice && voice.setMuted(occupancyId, muted);

TrioVoice.pageReady();
