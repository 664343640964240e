// The scripts the admin pages and their tags call. A list page has the form "searchPanel"
// (hidden cmd, editmode, page, col, dir, token); an entry popup has the form "entry" (hidden cmd,
// more; the tags add editmode). A page that edits in a popup sets var enterform to its command URL.

// the popup the tags open: mypopup.setUrl(url); mypopup.showPopup('popuphere')
var mypopup = {
	url: null,
	setUrl: function (url) { this.url = url; },
	showPopup: function (anchor) {
		window.open(this.url, 'popuphere', 'width=560,height=600,scrollbars=yes,resizable=yes');
	}
};

function openPopup(url)
{
	mypopup.setUrl(url);
	mypopup.showPopup('popuphere');
	return false;
}

// list pages: sort, page and a command on the ticked rows
function doSort(col, dir)
{
	var f = document.searchPanel;
	f.editmode.value = 'sort';
	f.col.value = col;
	f.dir.value = dir;
	f.submit();
}

function doPage(page)
{
	var f = document.searchPanel;
	f.editmode.value = 'page';
	f.page.value = page;
	f.submit();
}

function doCommand(editmode)
{
	var f = document.searchPanel;
	f.editmode.value = editmode;
	f.submit();
}

// entry popups: close, enter and close, enter and stay open, show the advanced settings
function submitblank()
{
	var f = document.entry;
	f.editmode.value = 'Cancel';
	f.submit();
}

function submitkey()
{
	document.entry.submit();
}

function submitmore()
{
	var f = document.entry;
	f.more.value = 'true';
	f.submit();
}

function goAdvanced()
{
	var f = document.entry;
	f.editmode.value = 'advanced';
	f.submit();
}
