// Called by QuickPlayActivity on back: the page closes; it has no check box.
function closeBanner() { JSInterface.androidMsg('close'); }
function isCheckBoxEnabled() { return false; }
