// The published site's viewer. It reads the data files the publish writes beside it and shows the
// header with the menu and the function buttons, the model routed by #/<webId> with its image,
// breadcrumbs and object icons, and the fields of the layout's panels (and the popup) for that model
// or for the object clicked in the image (#/<webId>?object=<webId>); #/<webId>?list=<uuid> shows a list.
(function () {
    'use strict';
    const DATA = './assets/json/';
    const SVG_NS = 'http://www.w3.org/2000/svg';
    const rt = window.pagesRuntime;
    let layout = null, index = {}, tree = null, docs = {}, texts = {}, base = {};
    let locale = 'en_GB', model = null, object = null, message = '', activeTabs = {}, routeCount = 0;
    let shownList = null, found = null, textView = false, hiddenLayers = new Set();
    const lists = {};

    function el(tag, attrs, kids) {
        const node = document.createElement(tag);
        Object.keys(attrs || {}).forEach(key => {
            const value = attrs[key];
            if (key === 'text') {
                node.textContent = value;
            } else if (key === 'html') {
                node.innerHTML = value;
            } else if (key.startsWith('on')) {
                node.addEventListener(key.slice(2), value);
            } else if (value !== undefined && value !== null) {
                node.setAttribute(key, value);
            }
        });
        (kids || []).forEach(kid => { if (kid) { node.append(kid); } });
        return node;
    }

    function clear(node, kids) {
        node.textContent = '';
        kids.forEach(kid => { if (kid) { node.append(kid); } });
    }

    // Texts per locale: the chosen one, then the layout's default, then any.
    const pick = map => map ? (map[locale] || map[layout.defaultLocale] || Object.values(map).find(v => v) || '') : '';
    const t = key => pick(texts[key]) || base[key] || key;
    const prefixes = () => (layout.advancedSettingsDto && layout.advancedSettingsDto.prefixSettings) || {};
    const titled = (titles, prefix, show) => (show && prefix ? prefix + ' ' : '') + pick(titles);
    const list = items => items.length ? el('ul', {}, items.map(item => el('li', {}, [item]))) : null;
    const modelHref = webId => '#/' + encodeURIComponent(webId);
    const objectHref = (modelWebId, objectWebId) => modelHref(modelWebId) + '?object=' + encodeURIComponent(objectWebId);
    // A list opens in the centre beside the current model's panels.
    const listHref = uuid => (model ? modelHref(model.ref) : '#/') + '?list=' + encodeURIComponent(uuid);
    const plain = html => new DOMParser().parseFromString(html || '', 'text/html').body.textContent;
    const includedLanguage = () => (layout.includedLanguages || []).find(l => l.locale === locale) || {};
    const pickLayout = (items, layoutId) => (items || []).find(c => c.layoutId === layoutId)
        || (items || []).find(c => c.serializedQuery === null || c.serializedQuery === undefined) || null;

    function webIdOf(modelUuid) {
        const summary = Object.values(index).find(s => s.uuid === modelUuid);
        return summary ? summary.webId : null;
    }

    function modelLink(id) {
        const summary = index[id];
        if (!summary) {
            return null;
        }
        const current = model && summary.webId === model.ref ? 'current' : null;
        return el('a', {href: modelHref(summary.webId), class: current, text: titled(summary.titles, summary.prefix, prefixes().showModelPrefix)});
    }

    function objectLink(item) {
        const title = titled(item.titles, null, false);
        return item.owningModelRef ? el('a', {href: objectHref(item.owningModelRef, item.objectRef || item.ref), text: title}) : document.createTextNode(title);
    }

    // URL and FILE documents link to their content; managed ones hold HTML, opened as a page of its own.
    function docLink(doc, label) {
        if (!doc) {
            return null;
        }
        const content = pick(doc.contents);
        const href = (doc.contentType || doc.type) === 'MANAGED' ? URL.createObjectURL(new Blob([content], {type: 'text/html'})) : content;
        return el('a', {href: href, target: '_blank', text: label || titled(doc.titles, doc.prefix, prefixes().showDocumentPrefix)});
    }

    // The matrix viewer links back to the site's index page, which the ASPX ending renames.
    function matrixLink(key, text) {
        return el('a', {href: DATA + '../matrices/matrix-viewer.html?key=' + encodeURIComponent(key) + '&lang=' + locale + '&index=index.html', target: '_blank', text: text});
    }

    function entityLink(type, ref, text) {
        const parts = (ref || '').split('/');
        return type === 'MODEL' ? el('a', {href: modelHref(ref), text: text})
            : parts.length === 2 ? el('a', {href: objectHref(parts[0], parts[1]), text: text}) : document.createTextNode(text);
    }

    // A list of the chosen language, loaded once: its table (the first cell links to the row's
    // model or object) and its XLSX and PDF files where the publish generated them.
    function listBox(uuid, withTitle) {
        const box = el('div', {class: 'list'}, [el('p', {class: 'message', text: t('loading')})]);
        const language = includedLanguage();
        const key = language.uuid + '/' + uuid;
        lists[key] = lists[key] || rt.load(DATA + 'lists/' + key + '.js');
        lists[key].then(data => {
            if (!data) {
                return clear(box, []);
            }
            const settings = layout.advancedSettingsDto || {};
            const files = [['generateXLSFilesForLists', 'listsXLS', '.xlsx', 'XLSX'], ['generatePDFFilesForLists', 'listsPDF', '.pdf', 'PDF']]
                .filter(file => settings[file[0]]).map(([, dir, ending, text]) => el('a', {target: '_blank', text: text,
                    href: './assets/' + dir + '/' + uuid + '/' + language.uuid + '/' + encodeURIComponent(data.filename) + ending}));
            const row = r => el('tr', {}, r.cells.map((c, i) => el('td', {}, [i === 0 ? entityLink(data.type, r.ref, plain(c.title))
                : c.usedInCell ? list(c.usedInCell.map(u => u.type === 'MODEL' ? el('a', {href: modelHref(u.ref), text: u.title}) : docLink(docs[u.ref], u.title)))
                : document.createTextNode(plain(c.title))])));
            clear(box, [withTitle ? el('h2', {text: data.title}) : null, el('table', {}, [
                el('thead', {}, [el('tr', {}, data.columns.map(c => el('th', {text: c})))]), el('tbody', {}, data.rows.map(row))]),
                files.length ? el('p', {class: 'files'}, files) : null]);
        });
        return box;
    }

    function rows(pairs) {
        const shown = pairs.filter(pair => pair && pair[1]);
        return shown.length ? el('dl', {}, [].concat(...shown.map(pair => [el('dt', {text: pair[0]}), el('dd', {text: pair[1]})]))) : null;
    }

    const label = (map, key) => pick(map) || t(key);
    const language = () => locale.replace('_', '-');
    const date = (iso, withTime) => iso ? (withTime ? new Date(iso).toLocaleString(language()) : new Date(iso).toLocaleDateString(language())) : '';

    function properties(e, s) {
        return rows([
            [t('owner'), e.owner],
            s.showGroup !== false && [label(s.labelGroup, 'group'), e.group],
            s.showCreationDate !== false && [label(s.labelCreated, 'created'), date(e.created, s.showTimeAndDateCreationDate)],
            s.showLastModifiedDate !== false && [label(s.labelLastModified, 'lastModified'), date(e.lastModified, s.showTimeAndDateLastModified)],
            s.showLastModifiedBy !== false && [label(s.labelLastModifiedBy, 'lastModifiedBy'), e.lastModifiedBy]
        ]);
    }

    function workflow(w, s) {
        return w ? rows([
            s.showVersion !== false && [label(s.labelVersion, 'version'), String(w.version)],
            s.showApprovedDate !== false && [label(s.labelApprovedDate, 'approvedDate'), w.approvedDate],
            s.showApprovedBy !== false && [label(s.labelApprovedBy, 'approvedBy'), w.approvedBy],
            s.showApprovalMessage !== false && [label(s.labelApprovalMessage, 'approvalMessage'), w.approvalMessage],
            s.showMaintainers !== false && [label(s.labelMaintainers, 'maintainers'), w.maintainers],
            s.showReviewers !== false && [label(s.labelReviewers, 'reviewers'), w.reviewers],
            s.showApprovers !== false && [label(s.labelApprovers, 'approvers'), w.approvers]
        ]) : null;
    }

    function relations(e, s) {
        const all = (e.fromRelations || []).concat(e.toRelations || []);
        if (!s.relations || !s.relations.length) {
            return list(all.map(objectLink));
        }
        const groups = [];
        [['fromRelations', 'labelForward'], ['toRelations', 'labelReverse']].forEach(([key, labelKey]) => s.relations.forEach(relation => {
            const items = (e[key] || []).filter(r => r.edgeType === relation.type).map(objectLink);
            if (items.length) {
                groups.push(el('h4', {text: pick(relation[labelKey]) || pick(relation.name)}), list(items));
            }
        }));
        return groups.length ? el('div', {}, groups) : null;
    }

    function customRelation(relation) {
        return relation ? list(relation.results.map(r => relation.type === 'MODEL' ? modelLink(r.id)
            : relation.type === 'DOCUMENT' ? docLink(r) : objectLink(r)).filter(Boolean)) : null;
    }

    function modelTree(s) {
        if (!tree) {
            return null;
        }
        const seen = new Set();
        const branch = ids => list(ids.map(String).filter(id => index[id] && !seen.has(id)).map(id => {
            seen.add(id);
            return el('span', {}, [modelLink(id), branch(tree.nodes[id] || [])]);
        }));
        const roots = tree.roots.slice();
        if (s.showModelsWithNoParent) {
            const children = new Set([].concat(...Object.values(tree.nodes)).map(String));
            roots.push(...Object.keys(index).filter(id => !children.has(id) && !roots.map(String).includes(id)));
        }
        return branch(roots);
    }

    function extension(e, s) {
        const items = [];
        (e.extensionFields || []).filter(f => f.provider === s.providerId).forEach(f => (f.contents || []).forEach(c => {
            if (c.url) {
                items.push(el('a', {href: pick(c.url), target: '_blank', text: pick(c.title) || pick(c.url)}));
            } else if (c.text) {
                items.push(el('div', {text: pick(c.text)}));
            }
        }));
        return items.length ? el('div', {}, items) : null;
    }

    // One field of a panel tab, in the shape JsonGenerator writes; lists and matrices live in
    // files of their own: a list is loaded into its field, a matrix field links to the matrix viewer.
    function field(f, e) {
        const s = f.settings || {};
        const descriptions = e.descriptions || {};
        const attributes = e.attributes || {};
        let content = null, sourceTitles = null;
        switch (f.type) {
            case 'title':
                content = el('h2', {text: titled(e.titles, e.prefix, e !== model ? prefixes().showSymbolPrefix : prefixes().showModelPrefix)});
                break;
            case 'description': {
                const shown = s.descriptionUUID ? [descriptions[s.descriptionUUID]].filter(Boolean) : Object.values(descriptions);
                sourceTitles = shown.length === 1 ? shown[0].titles : null;
                const html = shown.map(d => pick(d.contents)).filter(Boolean);
                content = html.length ? el('div', {html: html.join('')}) : null;
                break;
            }
            case 'attribute': {
                const a = attributes[s.attributeUUID];
                sourceTitles = a ? a.titles : null;
                if (a && pick(a.contents)) {
                    content = a.objectRef && a.modelUuid ? el('a', {href: objectHref(a.modelUuid, a.objectRef), text: pick(a.contents)}) : el('div', {text: pick(a.contents)});
                }
                break;
            }
            case 'documents':
                content = list((e.documents || []).map(id => docLink(docs[id])).filter(Boolean));
                break;
            case 'responsible-for':
                content = list((e.responsibleFor || []).map(id => docLink(docs[id])).filter(Boolean));
                break;
            case 'properties':
                content = properties(e, s);
                break;
            case 'workflow':
                content = workflow(e.workflow, s);
                break;
            case 'subscribers':
                content = list((e.subscribers || []).map(u => document.createTextNode([u.firstName, u.lastName].filter(Boolean).join(' ') || u.email)));
                break;
            case 'breakdowns':
                content = list((e.breaksDownTo || []).map(modelLink).filter(Boolean));
                break;
            case 'used-in':
                content = list((e.usedIn || []).map(modelLink).filter(Boolean));
                break;
            case 'relations':
                content = relations(e, s);
                break;
            case 'custom-relations': {
                const relation = (e.customRelations || {})[s.customRelationUUID];
                sourceTitles = relation ? relation.title : null;
                content = customRelation(relation);
                break;
            }
            case 'tree':
                content = modelTree(s);
                break;
            case 'extension-field':
                content = extension(e, s);
                break;
            case 'list':
                content = s.listUUID ? listBox(s.listUUID, false) : null;
                break;
            case 'matrix':
                content = s.matrixKey ? matrixLink(s.matrixKey, pick(f.headings)) : null;
                break;
        }
        if (!content) {
            return null;
        }
        const heading = f.showHeading ? (s.useCustomHeading === false && sourceTitles ? pick(sourceTitles) : pick(f.headings)) : '';
        return el('section', {class: 'field'}, [heading ? el('h3', {text: heading}) : null, content]);
    }

    function panel(name) {
        const p = name === 'popup' ? {object: (layout.modelAreaSettingsDto || {}).popupSettings} : layout.panels && layout.panels[name];
        const e = object || model;
        const container = p && pickLayout(object ? p.object : p.model, e.layout && e.layout[name]);
        if (!container || !container.tabs || !container.tabs.length) {
            return null;
        }
        const active = Math.min(activeTabs[name] || 0, container.tabs.length - 1);
        const tabs = container.tabs.length > 1 ? el('nav', {class: 'tabs'}, container.tabs.map((tab, i) =>
            el('button', {class: i === active ? 'active' : null, text: pick(tab.titles), onclick: () => { activeTabs[name] = i; render(); }}))) : null;
        const fields = (container.tabs[active].fields || []).filter(f => f.showOnDesktop !== false).map(f => field(f, e));
        return el('aside', {class: 'panel ' + name}, [tabs].concat(fields));
    }

    function decode(base64) {
        const bytes = Uint8Array.from(atob(base64), c => c.charCodeAt(0));
        return new TextDecoder('utf-8').decode(bytes);
    }

    function clickObject(o) {
        const breakdown = index[(o.breaksDownTo || [])[0]];
        const doc = docs[(o.documents || [])[0]];
        if (o.followLinks === 'FOLLOW_BREAKDOWN' && breakdown) {
            location.hash = modelHref(breakdown.webId);
        } else if (o.followLinks === 'OPEN_DOCUMENT' && doc) {
            docLink(doc).click();
        } else {
            location.hash = objectHref(model.ref, o.webId);
        }
    }

    function svgNode(tag, attrs, onclick) {
        const node = document.createElementNS(SVG_NS, tag);
        Object.keys(attrs).forEach(key => { if (attrs[key] !== undefined) { node.setAttribute(key, attrs[key]); } });
        node.addEventListener('click', event => { event.stopPropagation(); onclick(); });
        return node;
    }

    // An icon at the vertex's right edge: the layout's image (a data URL), or the default glyph.
    function objectIcon(image, glyph, v, y, onclick) {
        const at = {x: v.x + v.w - 16, y: y, width: 16, height: 16, class: 'icon', 'data-vertex': v.id};
        if (image) {
            return svgNode('image', Object.assign(at, {href: image}), onclick);
        }
        const icon = svgNode('text', Object.assign(at, {x: at.x + 8, y: y + 12, 'text-anchor': 'middle'}), onclick);
        icon.textContent = glyph;
        return icon;
    }

    // Hides the symbols of the hidden layers, with their clickable areas and icons.
    function showLayers(svg) {
        (model.vertices || []).forEach(v => svg.querySelectorAll('[data-vertex="' + v.id + '"]')
            .forEach(node => { node.style.display = hiddenLayers.has(v.lid) ? 'none' : ''; }));
    }

    // The models from the start model down to this one, through the model tree.
    function breadcrumbs() {
        const trail = (ids, path) => {
            for (const id of ids.map(String)) {
                const hit = id === String(model.id) ? path.concat(id) : !path.includes(id) && trail(tree.nodes[id] || [], path.concat(id));
                if (hit) {
                    return hit;
                }
            }
            return null;
        };
        const path = tree && trail(tree.roots, []);
        return path ? el('nav', {class: 'breadcrumbs'}, path.map(modelLink)) : null;
    }

    // The model's SVG (Base64, per locale) with a clickable area over each vertex's bounds.
    function modelArea() {
        const settings = layout.modelAreaSettingsDto || {};
        const box = el('div', {class: 'image', onclick: () => { if (object) { location.hash = modelHref(model.ref); } }});
        const svgText = pick(model.svg);
        if (svgText) {
            box.innerHTML = decode(svgText);
        }
        const svg = box.querySelector('svg');
        if (svg) {
            const width = parseFloat(svg.getAttribute('width')) || model.width;
            const height = parseFloat(svg.getAttribute('height')) || model.height;
            if (!svg.getAttribute('viewBox')) {
                svg.setAttribute('viewBox', '0 0 ' + width + ' ' + height);
            }
            svg.setAttribute('width', width);
            svg.setAttribute('height', height);
            (model.vertices || []).forEach(v => {
                const o = model.objects.find(x => x.id === v.oid);
                if (!o) {
                    return;
                }
                const bounds = {x: v.x, y: v.y, width: v.w, height: v.h, class: 'hotspot', 'data-vertex': v.id};
                if (object && object.id === o.id) {
                    Object.assign(bounds, {stroke: settings.strokeColor, 'stroke-width': settings.strokeWidth,
                        style: 'fill:' + (settings.useFillColor ? settings.fillColor : 'transparent') + ';fill-opacity:.35'});
                }
                svg.appendChild(svgNode('rect', bounds, () => clickObject(o)));
                const breakdown = index[(o.breaksDownTo || [])[0]];
                if (breakdown && !o.hideBreakdownIcon) {
                    svg.appendChild(objectIcon(settings.breakdownIcons, '\u25bc', v, v.y + v.h - 16, () => { location.hash = modelHref(breakdown.webId); }));
                }
                if (!o.hideInformationIcon) {
                    svg.appendChild(objectIcon(settings.informationIcons, 'i', v, v.y, () => { location.hash = objectHref(model.ref, o.webId); }));
                }
            });
            showLayers(svg);
        }
        const back = object ? el('p', {}, [el('a', {href: modelHref(model.ref), text: t('backToModel')})]) : null;
        const popup = object && settings.showPopup ? panel('popup') : null;
        if (popup) {
            popup.prepend(el('button', {class: 'close', title: t('close'), text: '\u00d7', onclick: () => { location.hash = modelHref(model.ref); }}));
        }
        return el('div', {class: 'model'}, [settings.breadcrumbs ? breadcrumbs() : null, back, box, popup]);
    }

    function menuItems(items) {
        return el('ul', {}, items.map(item => {
            const s = item.settings || {};
            const show = {model: prefixes().showModelPrefix, object: prefixes().showSymbolPrefix, document: prefixes().showDocumentPrefix}[item.type];
            const text = titled(item.titles, item.prefix, show);
            let link = null, sub = null;
            if (item.type === 'model') {
                const webId = s.modelWebId || webIdOf(s.modelUuid);
                link = webId ? el('a', {href: modelHref(webId), class: model && webId === model.ref ? 'current' : null, text: text}) : null;
            } else if (item.type === 'object') {
                const modelWebId = s.owningModelRef || s.owningModelWebId;
                link = modelWebId && s.objectRef ? el('a', {href: objectHref(modelWebId, s.objectRef), text: text}) : null;
            } else if (item.type === 'document') {
                link = docLink(docs[s.documentUuid], text);
            } else if (item.type === 'matrix' && s.matrixKey) {
                link = matrixLink(s.matrixKey, text);
            } else if (item.type === 'list' && s.listUuid) {
                link = el('a', {href: listHref(s.listUuid), class: shownList === s.listUuid ? 'current' : null, text: text});
            } else if (item.type === 'submenu') {
                sub = menuItems(s.items || []);
            } else if (item.type === 'latestChanges' || item.type === 'newVersions') {
                sub = list((s.models || []).map(modelLink).filter(Boolean));
            }
            return el('li', {}, [link || el('span', {text: text}), sub]);
        }));
    }

    function languages(title) {
        const isDefault = l => l.locale === layout.defaultLocale ? 1 : 0;
        const included = (layout.includedLanguages || []).slice().sort((a, b) => isDefault(b) - isDefault(a));
        if (included.length < 2) {
            return null;
        }
        const select = el('select', {onchange: event => { locale = event.target.value; render(); }},
            included.map(l => el('option', {value: l.locale, text: l.title})));
        select.value = locale;
        return el('label', {}, [title + ' ', select]);
    }

    async function search(query) {
        const entries = await rt.load(DATA + 'search/search-index-' + locale + '.js') || [];
        const words = query.trim().toLowerCase();
        found = {query: query, results: words ? entries.filter(e => (e.k || '').toLowerCase().includes(words)) : []};
        render();
    }

    function searchResults() {
        const link = e => {
            const text = e.t || e.k;
            return e.c === 'm' ? el('a', {href: modelHref(e.v), text: text}) : e.c === 'o' ? el('a', {href: objectHref(e.v, e.ref), text: text})
                : e.c === 'd' ? docLink(docs[e.v], text) : e.c === 'l' ? el('a', {href: listHref(e.v), text: text})
                : e.c === 'mt' ? matrixLink(e.v, text) : document.createTextNode(text);
        };
        return el('div', {class: 'results'}, [el('h2', {text: found.query}), found.results.length
            ? list(found.results.map(e => el('span', {}, [link(e), e.t ? el('div', {class: 'message', text: e.k}) : null])))
            : el('p', {class: 'message', text: t('noResults')})]);
    }

    function layers(title) {
        const shown = (model.layers || []).map(id => (layout.layers || {})[id]).filter(Boolean);
        return el('details', {class: 'layers'}, [el('summary', {text: title}), el('div', {}, shown.map(l => el('label', {}, [
            el('input', {type: 'checkbox', checked: hiddenLayers.has(l.id) ? null : '', disabled: l.allowHiding === false ? '' : null, onchange: event => {
                hiddenLayers[event.target.checked ? 'delete' : 'add'](l.id);
                document.querySelectorAll('#app .image svg').forEach(showLayers);
            }}), ' ' + pick(l.titles)])))]);
    }

    // The model as text: the button's model fields, then the object fields of each object its filter lets through.
    function accessibilityView(s) {
        const filter = (s.modelObjectFilter || {})[model.type];
        const objects = model.objects.filter(o => !filter || filter.includes(o.type));
        return el('div', {class: 'text-view'}, (s.modelFields || []).map(f => field(f, model))
            .concat(objects.map(o => el('section', {class: 'object'}, (s.objectFields || []).map(f => field(f, o))))));
    }

    // The layout's function buttons, in their order; those that act on a model wait for one.
    function functionButtons() {
        return el('div', {class: 'buttons'}, (layout.functionButtons || []).map(b => {
            const title = pick(b.titles), s = b.settings || {};
            switch (b.type) {
                case 'search':
                    return el('input', {type: 'search', placeholder: title, value: found ? found.query : null,
                        onkeydown: event => { if (event.key === 'Enter') { search(event.target.value); } }});
                case 'printModel':
                    return el('button', {text: title, onclick: () => window.print()});
                case 'emailLink':
                    return el('a', {href: 'mailto:?body=' + encodeURIComponent(location.href), text: title});
                case 'language':
                    return languages(title);
                case 'report':
                    return model ? el('a', {target: '_blank', text: title, href: './assets/reports/' + s.uuid + '/' + model.uuid + '/' + includedLanguage().uuid + '/'
                        + encodeURIComponent((model.filenames || {})[locale]) + (s.reportFormat === 'WORD' ? '.docx' : '.pdf')}) : null;
                case 'exportFile':
                    return model ? el('a', {href: './assets/export/' + encodeURIComponent(model.ref) + '.bmt', download: '', text: title}) : null;
                case 'layers':
                    return model ? layers(title) : null;
                case 'accessibilityView':
                    return el('button', {text: title, class: textView ? 'active' : null, onclick: () => { textView = !textView; render(); }});
            }
            return null;
        }));
    }

    function render() {
        const settings = layout.advancedSettingsDto || {};
        document.title = settings.webpageTitle || (model ? pick(model.titles) : '');
        const menu = pickLayout(layout.menus, model && model.layout ? model.layout.menu : undefined);
        clear(document.getElementById('menu'), [menu ? menuItems(menu.items || []) : el('span'), functionButtons()]);
        const view = (layout.functionButtons || []).find(b => b.type === 'accessibilityView');
        const center = model ? el('div', {class: 'center'}, [found ? searchResults() : shownList ? listBox(shownList, true)
            : textView && view ? accessibilityView(view.settings || {}) : modelArea(), panel('bottom')]) : el('p', {class: 'message', text: message});
        clear(document.getElementById('app'), model ? [panel('left'), center, panel('right')] : [center]);
    }

    async function route() {
        const count = ++routeCount;
        const match = /^#\/([^?]*)(?:\?(.*))?$/.exec(location.hash) || [];
        const webId = match[1] ? decodeURIComponent(match[1]) : layout.startModel;
        const params = new URLSearchParams(match[2] || '');
        const wanted = params.get('object');
        shownList = params.get('list');
        found = null;
        if (!model || model.ref !== webId) {
            model = null;
            message = t('loading');
            render();
            const loaded = await rt.load(DATA + 'models/' + encodeURIComponent(webId) + '.js');
            if (count !== routeCount) {
                return;
            }
            model = loaded;
            object = null;
            message = t('modelNotFound');
            activeTabs = {};
        }
        const selected = model && wanted ? model.objects.find(o => o.webId === wanted) || null : null;
        if (selected !== object) {
            activeTabs = {};
        }
        object = selected;
        render();
    }

    function applyTheme() {
        const theme = layout.theme || {};
        const design = layout.menuDesignDto || {};
        const style = document.documentElement.style;
        [['--accent', theme.accentColor], ['--secondary', theme.secondaryColor], ['--header-bg', theme.headerBackgroundColor],
            ['--header-text', theme.headerTextColor], ['--header-hover', theme.headerTextHoverColor]]
            .forEach(([name, value]) => { if (value) { style.setProperty(name, value); } });
        if (theme.fontFamily) {
            document.body.style.fontFamily = theme.fontFamily;
        }
        if (design.height) {
            document.getElementById('header').style.minHeight = design.height + 'px';
        }
        if (design.logo === null) {
            document.getElementById('banner').remove();
        }
    }

    async function start() {
        base = await rt.load(rt.chunk('locale-base')) || {};
        layout = await rt.load(DATA + 'layout.js');
        if (!layout) {
            document.getElementById('app').textContent = base.siteNotFound || '';
            return;
        }
        locale = layout.defaultLocale || locale;
        hiddenLayers = new Set(Object.values(layout.layers || {}).filter(l => l.visible === false).map(l => l.id));
        index = await rt.load(DATA + 'models-index.js') || {};
        tree = await rt.load(DATA + 'model-tree.js');
        docs = await rt.load(DATA + 'documents.js') || {};
        texts = await rt.load(DATA + 'translations.js') || {};
        applyTheme();
        window.addEventListener('hashchange', route);
        route();
    }

    start();
})();
