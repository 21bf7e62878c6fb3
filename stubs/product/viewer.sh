#!/bin/sh
# Stand-in launcher script of the stand-in installation: the LCD_* lines describe the Viewer app.
export LCD_APP="Viewer"
export LCD_CLASS=samples.basic.viewer.Main
export LCD_ARGS="welcome.txt --fullscreen"
export LCD_PRIORITY=10
export LCD_APP_HOME=
java -Dlcd.app="$LCD_APP" -Dlcd.app.home="$LCD_APP_HOME" -jar "$(dirname "$0")/starter.jar" -r $LCD_CLASS $LCD_ARGS
