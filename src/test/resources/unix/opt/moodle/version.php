<?php
// MOODLE VERSION INFORMATION
$version  = 2020061502.03;
$release  = '3.9.2+ (Build: 20201016)';
$branch   = '39';
