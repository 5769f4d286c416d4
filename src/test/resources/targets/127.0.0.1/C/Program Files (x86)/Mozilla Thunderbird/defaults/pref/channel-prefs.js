pref("app.update.channel", "esr");
