#!/bin/sh
# Unpacks the support library's AARs (copied to target/aars by maven-dependency-plugin) into the class path and
# runs Debian's aapt over the app's and the libraries' resources: it writes R classes and target/resources.ap_.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-res $T/generated-sources/r
mkdir -p $T/aar-res $T/classes $T/generated-sources/r
RES="" PKGS=""
for aar in $T/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$T/aar-res/$name
	mkdir -p "$dir"
	unzip -qo "$aar" -d "$dir"
	# a jar that holds nothing but META-INF (support-v4's) makes unzip exit 11
	unzip -qo "$dir/classes.jar" -d $T/classes -x 'META-INF/*' || [ $? = 11 ]
	if [ -d "$dir/res" ]; then RES="$RES -S $dir/res"; fi
	if [ -s "$dir/R.txt" ]; then
		PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
	fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/generated-sources/r \
	--extra-packages "${PKGS#:}"
