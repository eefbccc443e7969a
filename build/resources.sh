#!/usr/bin/env bash
# Unpacks the AARs that the pom copies into target/aar, puts their classes on the class path and
# links every resource with Debian's aapt into target/resources.ap_ and one R class.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aar=$target/aar
mkdir -p $target/classes $target/test-classes $target/generated-sources/r $target/assets
res_args=()
packages=(io.prover.common io.prover.common.v1)
for file in $aar/*.aar; do
    dir=${file%.aar}
    if [ ! -d "$dir" ]; then
        unzip -q -o "$file" -d "$dir"
        # aapt v1 reads no <id name=...> tag
        find "$dir" -path '*/res/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        classes=$target/classes
        case $(basename "$dir") in monitor-*|core-1.6.1) classes=$target/test-classes ;; esac
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
        for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -q -o "$lib" -d "$classes"; done
    fi
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." $target/assets/
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A $target/assets \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $target/generated-sources/r -F $target/resources.ap_
