// Shows one matrix: matrix-viewer.html?key=<matrix key>&lang=<locale>&index=<the site's index page>. The matrix's data comes from
// "<matrix uuid>.js" (matrixData), the objects' titles and models from matrix-objects.js (matrixObjects).
var matrixViewer = { objects: {} };

function matrixObjects(objects) {
    matrixViewer.objects = objects;
}

function matrixParameter(name) {
    var match = new RegExp('[?&]' + name + '=([^&#]*)').exec(window.location.search);
    return match ? decodeURIComponent(match[1]) : null;
}

function matrixText(texts, lang) {
    if (!texts) {
        return '';
    }
    if (texts[lang]) {
        return texts[lang];
    }
    for (var locale in texts) {
        return texts[locale];
    }
    return '';
}

// An object's header: its title, linked to its owning model (or the first model it is in) on the site.
function matrixHeader(uuid, lang) {
    var object = matrixViewer.objects[uuid];
    var th = $('<th/>');
    if (!object) {
        return th.text(uuid);
    }
    var model = object.owningModelRef || (object.ctx && object.ctx[0]);
    if (!model) {
        return th.text(matrixText(object.titles, lang));
    }
    var href = '../../../' + (matrixParameter('index') || 'index.html') + '#/' + encodeURIComponent(model) + '?object=' + encodeURIComponent(object.webId);
    return th.append($('<a target="_top"/>').attr('href', href).text(matrixText(object.titles, lang)));
}

function matrixData(data) {
    var lang = matrixParameter('lang');
    var cells = {};
    $.each(data.cells, function (i, cell) {
        cells[cell[0] + ',' + cell[1]] = cell[2];
    });
    document.title = matrixText(data.titles, lang);
    $('#title').text(matrixText(data.titles, lang));
    $('#relation').text(data.rows.length ? '\u2192 ' + matrixText(data.forward, lang) : '');
    var table = $('#matrix').empty();
    var head = $('<tr/>').append($('<th/>'));
    $.each(data.columns, function (c, uuid) {
        head.append(matrixHeader(uuid, lang));
    });
    table.append($('<thead/>').append(head));
    var body = $('<tbody/>');
    $.each(data.rows, function (r, uuid) {
        var row = $('<tr/>').append(matrixHeader(uuid, lang));
        $.each(data.columns, function (c) {
            var count = cells[r + ',' + c];
            row.append($('<td class="cell"/>').toggleClass('on', !!count).text(count ? (count > 1 ? count : '\u25cf') : ''));
        });
        body.append(row);
    });
    table.append(body);
}

$(function () {
    var key = matrixParameter('key');
    if (!key) {
        $('#title').text('No matrix selected');
        return;
    }
    var script = document.createElement('script');
    script.src = encodeURIComponent(key.split(':')[0]) + '.js';
    script.onerror = function () {
        $('#title').text('Matrix not found: ' + key);
    };
    document.getElementsByTagName('head')[0].appendChild(script);
});
