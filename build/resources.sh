#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AAR libraries that maven-dependency-plugin copied to
# target/aars, puts their classes on the class path (target/classes, test ones in target/test-classes)
# and lets Debian's aapt make R.java and the resource apk that Robolectric reads.
# Argument: the framework apk aapt links against.
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }

res_args=()
packages=()
for scope in main test; do
	classes=target/classes
	[ "$scope" = test ] && classes=target/test-classes
	mkdir -p "$classes"
	for aar in target/aars/$scope/*.aar; do
		[ -e "$aar" ] || continue
		dir=target/aar-unpacked/$(basename "$aar" .aar)
		if [ ! -d "$dir" ]; then
			mkdir -p "$dir"
			unzip -q -o "$aar" -d "$dir"
		fi
		[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
		if [ "$scope" = main ]; then
			[ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
			package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
			[ -n "$package" ] && packages+=("$package")
		fi
	done
done

mkdir -p target/generated-sources/r
extra=()
[ ${#packages[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
	"${extra[@]}" -I "$framework" -J target/generated-sources/r -F target/mrx-android.ap_
