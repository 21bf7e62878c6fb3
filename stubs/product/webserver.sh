#!/bin/sh
# Stand-in launcher script of the stand-in installation: the Web Server app, whose page opens once
# it answers.
export LCD_APP="Web Server"
export LCD_CLASS=samples.web.server.Main
export LCD_APP_URL=http://localhost:18081/
export LCD_PRIORITY=5
export LCD_APP_HOME=
export LCD_ARGS=
java -Dlcd.app="$LCD_APP" -Dlcd.app.home="$LCD_APP_HOME" -jar "$(dirname "$0")/starter.jar" -r $LCD_CLASS $LCD_ARGS
