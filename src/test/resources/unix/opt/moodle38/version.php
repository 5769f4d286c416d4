<?php
// MOODLE VERSION INFORMATION
$release  = '3.8.5 (Build: 20200907)';
