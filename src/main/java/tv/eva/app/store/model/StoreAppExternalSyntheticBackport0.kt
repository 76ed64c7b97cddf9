package tv.eva.app.store.model
