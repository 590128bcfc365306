#!/usr/bin/env bash
# Run by Maven: unpacks the AARs copied to target/aar and puts their classes in target/classes;
# aapt makes R for the app and each AAR, compiled here, and the resource file that Robolectric reads.
set -e
cd target
res=() pkgs=()
for a in aar/*.aar; do
  d=${a%.aar}; mkdir -p $d classes; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] && res+=(-S $d/res)
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
mkdir -p r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages $(IFS=:; echo "${pkgs[*]}") -I /usr/share/android-framework-res/framework-res.apk -J r -F itbgac.ap_
javac -nowarn -d classes $(find r -name '*.java')
