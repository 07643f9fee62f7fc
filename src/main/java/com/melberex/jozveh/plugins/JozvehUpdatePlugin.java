package com.melberex.jozveh.plugins;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Registered for the page as "JozvehUpdate"; the app offers it no method. */
@CapacitorPlugin(name = "JozvehUpdate")
public class JozvehUpdatePlugin extends Plugin {}
