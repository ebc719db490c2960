// Drawing shared by chart.html and chart2.html: one canvas, bands of lines against time.
// rows are [[epochMs, v1, v2, v3], ...] with -9999 for a missing value.

function two(n) { return (n < 10 ? "0" : "") + n; }

function missing(v) { return v == -9999 || v == null; }

// The canvas #chart sized to the page and cleared, with its 2d context.
function startCanvas() {
    var canvas = document.getElementById("chart");
    var w = canvas.width = canvas.clientWidth, h = canvas.height = canvas.clientHeight;
    var g = canvas.getContext("2d");
    g.clearRect(0, 0, w, h);
    g.font = "12px sans-serif";
    return { g: g, w: w, h: h };
}

// The lowest and highest value over series [{rows, col}, ...], widened when flat or empty.
function valueRange(series) {
    var lo = Infinity, hi = -Infinity;
    series.forEach(function (s) {
        s.rows.forEach(function (r) {
            var v = r[s.col];
            if (!missing(v)) { lo = Math.min(lo, v); hi = Math.max(hi, v); }
        });
    });
    if (lo > hi) { lo = 0; hi = 1; } else if (lo == hi) { lo -= 1; hi += 1; }
    return { lo: lo, hi: hi };
}

// Column col of rows as a line in color, broken where a value is missing.
function drawLine(g, rows, col, x, y, color) {
    g.strokeStyle = color; g.lineWidth = 2; g.beginPath();
    var pen = false;
    rows.forEach(function (r) {
        var v = r[col];
        if (missing(v)) { pen = false; return; }
        if (pen) g.lineTo(x(r[0]), y(v)); else g.moveTo(x(r[0]), y(v));
        pen = true;
    });
    g.stroke();
}

// Five time and date labels from t0 to t1 under bottom, shifted by tzOffsetMs.
function timeAxis(g, t0, t1, x, bottom, tzOffsetMs) {
    g.fillStyle = "#000"; g.textAlign = "center";
    for (var i = 0; i <= 4; i++) {
        var t = t0 + i * (t1 - t0) / 4, d = new Date(t + tzOffsetMs);
        g.fillText(two(d.getUTCHours()) + ":" + two(d.getUTCMinutes()), x(t), bottom + 14);
        g.fillText(d.getUTCDate() + "/" + (d.getUTCMonth() + 1), x(t), bottom + 28);
    }
    g.textAlign = "left";
}
