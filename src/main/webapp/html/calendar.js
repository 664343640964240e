/*
 * Stands in for the date-picker script that the viewer's filter tag (vx2.tags.FilterTag) calls:
 * new CalendarPopup(), setTextLabel, setWeekStartDay, offsetX/offsetY, showYearBeforeMonth,
 * setYearLabel and select(field, anchor id, date format). A month grid opens at the anchor; a
 * click on a day writes that date into the field in the given format (dd, MM and yyyy).
 */
function CalendarPopup() {
	this.months = 'January,February,March,April,May,June,July,August,September,October,November,December'.split(',');
	this.days = 'S,M,T,W,T,F,S'.split(',');
	this.today = 'Today';
	this.title = '';
	this.weekStart = 0;
	this.yearFirst = false;
	this.yearLabel = '';
	this.offsetX = 0;
	this.offsetY = 0;
}

CalendarPopup.prototype.setTextLabel = function(months, amonths, days, today, title) {
	this.months = months.split(',');
	this.days = days.split(',');
	this.today = today;
	this.title = title;
};

CalendarPopup.prototype.setWeekStartDay = function(day) {
	this.weekStart = day;
};

CalendarPopup.prototype.showYearBeforeMonth = function() {
	this.yearFirst = true;
};

CalendarPopup.prototype.setYearLabel = function(label) {
	this.yearLabel = label;
};

CalendarPopup.prototype.select = function(field, anchor, format) {
	this.field = field;
	this.format = format;
	var d = CalendarPopup.parse(field.value, format) || new Date();
	this.year = d.getFullYear();
	this.month = d.getMonth();
	var div = document.getElementById('calendarpopup');
	if (!div) {
		div = document.createElement('div');
		div.id = 'calendarpopup';
		div.style.position = 'absolute';
		div.style.background = '#fff';
		div.style.border = '1px solid #669';
		div.style.padding = '4px';
		document.body.appendChild(div);
	}
	var r = document.getElementById(anchor).getBoundingClientRect();
	div.style.left = Math.max(0, r.left + window.pageXOffset + this.offsetX) + 'px';
	div.style.top = Math.max(0, r.top + window.pageYOffset + this.offsetY) + 'px';
	div.style.display = 'block';
	CalendarPopup.current = this;
	this.draw();
};

CalendarPopup.prototype.draw = function() {
	var link = function(call, text) {
		return '<a href="#" onclick="CalendarPopup.current.' + call + '; return false;">' + text + '</a>';
	};
	var month = this.months[this.month];
	var h = '<div>' + this.title + ' ' + link('close()', '[x]') + '</div><table><tr><td>' + link('move(-1)', '&lt;')
		+ '</td><td colspan="5" align="center">'
		+ (this.yearFirst ? this.yearLabel + ' ' + this.year + ' ' + month : month + ' ' + this.year)
		+ '</td><td>' + link('move(1)', '&gt;') + '</td></tr><tr>';
	for (var i = 0; i < 7; i++)
		h += '<td>' + this.days[(i + this.weekStart) % 7] + '</td>';
	h += '</tr><tr>';
	var col = (new Date(this.year, this.month, 1).getDay() - this.weekStart + 7) % 7;
	for (i = 0; i < col; i++)
		h += '<td></td>';
	var last = new Date(this.year, this.month + 1, 0).getDate();
	for (var day = 1; day <= last; day++) {
		h += '<td align="right">' + link('pick(' + day + ')', day) + '</td>';
		if (++col % 7 == 0)
			h += '</tr><tr>';
	}
	h += '</tr></table>' + link('pick(0)', this.today);
	document.getElementById('calendarpopup').innerHTML = h;
};

CalendarPopup.prototype.move = function(months) {
	var d = new Date(this.year, this.month + months, 1);
	this.year = d.getFullYear();
	this.month = d.getMonth();
	this.draw();
};

/** Day 0 is today. */
CalendarPopup.prototype.pick = function(day) {
	var d = day ? new Date(this.year, this.month, day) : new Date();
	var two = function(n) { return (n < 10 ? '0' : '') + n; };
	this.field.value = this.format.replace('yyyy', d.getFullYear()).replace('MM', two(d.getMonth() + 1)).replace('dd', two(d.getDate()));
	this.close();
};

CalendarPopup.prototype.close = function() {
	document.getElementById('calendarpopup').style.display = 'none';
};

/** The date in text written in the format, or null when it does not fit. */
CalendarPopup.parse = function(text, format) {
	var names = format.split(/[^A-Za-z]+/);
	var values = text.split(/[^0-9]+/);
	var y = NaN, m = NaN, d = NaN;
	for (var i = 0; i < names.length; i++) {
		var v = parseInt(values[i], 10);
		if (names[i] == 'yyyy') y = v;
		else if (names[i] == 'MM') m = v - 1;
		else if (names[i] == 'dd') d = v;
	}
	return (isNaN(y) || isNaN(m) || isNaN(d)) ? null : new Date(y, m, d);
};
