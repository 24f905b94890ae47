#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that Maven copied to target/aars (their
# classes into target/classes, as an APK would hold them; androidx.test's into target/test-classes),
# compiles the app's resources with theirs by Debian's aapt into target/app.ap_ with R classes for
# the AARs in target/gen, and tells Robolectric where the manifest and resources are.
set -e
t=target
rm -rf $t/aar $t/gen
mkdir -p $t/aar $t/gen $t/classes $t/test-classes/com/android/tools
res=() packages=()
for aar in $t/aars/*.aar $t/test-aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    case $aar in $t/aars/*) classes=$t/classes ;; *) classes=$t/test-classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes -x 'META-INF/*'
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
# aapt 10 does not read the short form <id name="x"/>.
sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' $t/aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $t/app.ap_ -J $t/gen \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The committed R.java, with the same ids, is the one compiled.
rm $t/gen/ba/autobum/apps/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=ba.autobum.apps
END
