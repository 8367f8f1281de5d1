document.documentElement.classList.add('stp-palma-app');
