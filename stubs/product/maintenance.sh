#!/bin/sh
# Stand-in launcher script of the stand-in installation: a hidden app that the window leaves out.
export LCD_APP="Maintenance"
export LCD_CLASS=samples.basic.console.Main
export LCD_HIDDEN=true
export LCD_APP_HOME=
export LCD_ARGS=
java -Dlcd.app="$LCD_APP" -Dlcd.app.home="$LCD_APP_HOME" -jar "$(dirname "$0")/starter.jar" -r $LCD_CLASS $LCD_ARGS
