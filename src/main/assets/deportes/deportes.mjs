// Talks to the app: TrioSports.ready() and loadDay(requestId, day); the app answers through the window functions.
import { dayLabel, render } from './panel.mjs';

const REFRESH_MS = 60000;
let day = today(), request = 0, paused = true, timer = 0;

function today() {
  const now = new Date();
  return new Date(now.getTime() - now.getTimezoneOffset() * 60000).toISOString().slice(0, 10);
}

function shift(days) {
  const [year, month, date] = day.split('-').map(Number);
  const next = new Date(Date.UTC(year, month - 1, date + days));
  day = next.toISOString().slice(0, 10);
  load();
}

function status(text) {
  document.getElementById('estado').textContent = text;
}

function load() {
  document.getElementById('dia').textContent = dayLabel(day);
  document.getElementById('reintentar').hidden = true;
  status('Cargando partidos…');
  TrioSports.loadDay(++request, day);
}

function schedule() {
  clearInterval(timer);
  if (!paused) timer = setInterval(load, REFRESH_MS);
}

window.startDeportes = (dark, isPaused, embedded) => {
  document.body.classList.toggle('oscuro', dark);
  document.body.classList.toggle('incrustado', embedded);
  paused = isPaused;
  load();
  schedule();
};
window.pauseDeportes = (value) => {
  paused = value;
  schedule();
};
window.embedDeportes = (value) => document.body.classList.toggle('incrustado', value);
window.refreshDeportes = load;
window.completeDeportes = (requestId, json) => {
  if (requestId !== request) return;
  if (json === null) {
    status('No se pudieron cargar los partidos.');
    document.getElementById('reintentar').hidden = false;
    return;
  }
  status(render(document.getElementById('partidos'), JSON.parse(json)));
};

document.getElementById('anterior').onclick = () => shift(-1);
document.getElementById('siguiente').onclick = () => shift(1);
document.getElementById('reintentar').onclick = load;
TrioSports.ready();
