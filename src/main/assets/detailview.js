/* Page script of every detail page: hands a submitted form's data to the app (ANDROID.processFormData). */
var ANDROID_HELPERS = {
	init: function () {
		var forms = document.getElementsByTagName('form');
		for (var i = 0; i < forms.length; i++) {
			forms[i].addEventListener('submit', ANDROID_HELPERS.onSubmit, false);
		}
	},
	onSubmit: function () {
		var data = [];
		var elements = this.elements;
		for (var i = 0; i < elements.length; i++) {
			if (elements[i].name) {
				data.push(encodeURIComponent(elements[i].name) + '=' + encodeURIComponent(elements[i].value));
			}
		}
		ANDROID.processFormData(data.join('&'));
	}
};
