# Copies the AARs with maven-dependency-plugin (Maven resolves them neither transitively nor onto a class
# path) and unpacks them: classes into target/classes, resources into target/res.apk (Debian's aapt), and
# the libraries' R classes compiled beside them. Then makes the fleet stand-in's key.
set -e
c=1.8.2 l=2.8.7 items=
for a in androidx.compose.runtime:runtime{,-saveable}-android:$c androidx.compose.ui:ui{,-graphics,-text,-unit,-geometry,-util}-android:$c \
  androidx.compose.foundation:foundation{,-layout}-android:$c androidx.compose.animation:animation{,-core}-android:$c \
  androidx.compose.material3:material3-android:1.3.2 androidx.compose.material:material-ripple-android:$c androidx.activity:activity{,-compose}:1.10.1 \
  androidx.lifecycle:lifecycle-{runtime,runtime-compose,viewmodel}-android:$l androidx.lifecycle:lifecycle-viewmodel-savedstate:$l \
  androidx.savedstate:savedstate:1.2.1 androidx.core:core:1.13.1 androidx.arch.core:core-runtime:2.2.0 \
  androidx.customview:customview-poolingcontainer:1.0.0 androidx.emoji2:emoji2:1.3.0 androidx.test:monitor:1.8.0; do
  IFS=: read g n v <<< $a
  items+="<artifactItem><groupId>$g</groupId><artifactId>$n</artifactId><version>$v</version><type>aar</type></artifactItem>"
done
mkdir -p target/classes target/gen; cd target; res=(); pk=()
echo "<project><modelVersion>4.0.0</modelVersion><groupId>a</groupId><artifactId>a</artifactId><version>1</version><build><plugins><plugin>
<artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><outputDirectory>aar</outputDirectory>
<artifactItems>$items</artifactItems></configuration></plugin></plugins></build></project>" > aar.xml
mvn -q -f aar.xml dependency:copy
for a in aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
  [ -f $d/R.txt ] && pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +; res+=(-S $d/res)
  fi
done
# Debian's aapt predates the specialUse service type.
sed 's/ android:foregroundServiceType="specialUse"//' ../src/main/AndroidManifest.xml > AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages $(IFS=:; echo "${pk[*]}") -I /usr/share/android-framework-res/framework-res.apk -J gen -F res.apk
rm gen/org/welvebex/webkiosk/R.java
javac --release 17 -d classes $(find gen -name R.java)
cd .. && java stubs/fleet/FleetServer.java
