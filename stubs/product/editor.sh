#!/bin/sh
# Stand-in launcher script of the stand-in installation: the Editor app, with its own home folder
# (apps/editor, whose config/ holds its .vmoptions files).
export LCD_APP="Editor"
export LCD_CLASS=samples.basic.viewer.Main
export LCD_APP_HOME=apps/editor
export LCD_ARGS=
java -Dlcd.app="$LCD_APP" -Dlcd.app.home="$LCD_APP_HOME" -jar "$(dirname "$0")/starter.jar" -r $LCD_CLASS $LCD_ARGS
