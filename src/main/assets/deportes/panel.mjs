// Draws one day of games into the page.
const STATUS = { programado: 'Programado', 'en-juego': 'En juego', final: 'Final' };

function team(value, away) {
  const cell = document.createElement('span');
  cell.className = away ? 'equipo visitante' : 'equipo';
  cell.textContent = value.name;
  const emblem = document.createElement('img');
  emblem.src = value.emblem;
  emblem.alt = '';
  emblem.onerror = () => emblem.remove();
  return away ? [cell, emblem] : [emblem, cell];
}

export function dayLabel(day) {
  const [year, month, date] = day.split('-').map(Number);
  return new Date(year, month - 1, date).toLocaleDateString('es', { weekday: 'long', day: 'numeric', month: 'long' });
}

export function render(list, data) {
  list.replaceChildren();
  for (const match of data.matches) {
    const row = document.createElement('li');
    const score = document.createElement('span');
    score.className = 'marcador';
    const time = new Date(match.start).toLocaleTimeString('es', { hour: 'numeric', minute: '2-digit' });
    score.textContent = match.score ? match.score.join(' - ') : time;
    score.title = STATUS[match.status] || match.status;
    row.append(...team(match.home, false), score, ...team(match.away, true));
    list.append(row);
  }
  return data.matches.length ? '' : 'No hay partidos este día.';
}
