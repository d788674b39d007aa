#!/usr/bin/env bash
# Run by pom.xml in generate-sources: unpacks the aars that Maven copied into target/, puts their
# classes on the class path, and makes R and the resource apk (which Robolectric reads) with aapt.
set -e
t=target
res=() pkgs=()
for aar in $t/aars/*.aar $t/test-aars/*.aar; do
    d=$t/unpacked/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    case $aar in */test-aars/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    mkdir -p $out
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $out -x 'META-INF/*'
    done
    [ $out = $t/classes ] || continue
    # support-compat's res clashes with androidx core's in aapt 10; core defines the same names.
    case $d in *support-compat-*) ;; *) [ -d "$d/res" ] && res+=(-S "$d/res") ;; esac
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1))
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -A src/main/assets -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
