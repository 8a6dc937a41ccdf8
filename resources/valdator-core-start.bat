@echo off
rem Starts valdator core 7 with the Java bundled in the installation.
set INSTDIR=%~dp0..
set JAVA_HOME=%INSTDIR%\java
set PATH=%JAVA_HOME%\bin;%PATH%
cd /d "%INSTDIR%\jboss\bin"
call run.bat %*
